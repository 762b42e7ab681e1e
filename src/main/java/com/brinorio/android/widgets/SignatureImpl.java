/*
 * A form input whose button and preview both launch SignatureActivity through the widget
 * environment, titled with the item's label. onActivityResult writes the returned SVG to a new
 * attachment file in the cache, queues it, asks for an upload, and then evaluates the new UUID
 * into the binding. After that it validates, refreshes and queues the item's onCapture call.
 * refresh shows the preview for the bound id and hides it when the id is null. The preview's id is
 * cleared on stop and set again on resume.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.SignatureActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.SignaturePreview;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.SignatureItem;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Captures a signature in SignatureActivity, stores it as an SVG attachment, queues its upload and
 * binds its id.
 */
public class SignatureImpl extends InputWidget<SignatureItem> {
    private static final Logger log = Logger.get("SignatureImpl");
    /**
     * Click target and the validatable that shows this input's error state.
     */
    private ValidationLinearLayout button;
    private SignaturePreview preview;

    public SignatureImpl(WidgetEnvironment environment, SignatureItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup parent) {
        setView(inflateFormComponent(parent, R.layout.form_signature));
    }

    @Override
    public void setView(View view) {
        button = (ValidationLinearLayout) view.findViewById(R.id.form_signature_button);
        preview = (SignaturePreview) view.findViewById(R.id.form_signature_preview);
        View.OnClickListener sign = new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, SignatureActivity.class);
                // An item without a label opens the capture screen with an empty title.
                intent.putExtra("com.brinorio.extra.title", LabeledWidget.getLabel(item, getScope(), ""));
                environment.startActivity(SignatureImpl.this, intent, new Bundle());
            }
        };
        button.setOnClickListener(sign);
        preview.setOnClickListener(sign);
        addValidatable(button);
        super.setView(view);
    }

    @Override
    public int getRequiredValidationMessage() {
        return R.string.validation_signature_required;
    }

    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        // The binding must hold a UUID or null; any other type fails this cast.
        UUID id = (UUID) scope.evaluate(item.getBinding());
        preview.setImageId(id);
        // With no signature, only the button remains, and it shows the capture label.
        preview.setVisibility(id == null ? View.GONE : View.VISIBLE);
        button.setEnabled(isWritable());
        ((TextView) view.findViewById(R.id.form_signature_label)).setText(
                LabeledWidget.getLabel(item, scope, getContext().getString(R.string.capture_signature)));
    }

    @Override
    public boolean update(Evaluable scope) {
        // The binding is written directly in onActivityResult, not read back from view state, so
        // there is never anything to copy here.
        return true;
    }

    /**
     * A signature left empty clears the binding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the current binding as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A missing result intent is handled like a missing SVG extra: id stays null.
        String svg = data == null ? null : data.getStringExtra("com.brinorio.result.svg");
        try {
            UUID id = null;
            if (svg != null) {
                // Each capture gets a fresh id, so a new signature never overwrites the file of an
                // earlier one.
                id = UUID.create();
                File file = new AndroidAttachmentCache(activity).getCachedAttachment(id, "svg");
                FileUtils.writeStringToFile(file, svg, "UTF-8");
                new AttachmentQueue(activity).enqueueAttachment(id, file, "svg");
                // The upload is requested only after the file is queued.
                Env.getSyncInterface(activity).uploadData();
            }
            getScope().evaluate(item.getBinding(), id);
            updateAndValidate();
            refresh(getScope());
            if (item.getOnCapture() != null) {
                // onCapture receives the id as a string, or null when the signature was cleared.
                environment.queueAction(new FunctionCall(item.getOnCapture(), id == null ? null : id.toString()));
            }
        } catch (Exception e) {
            log.warn("Signature could not be saved", e);
            environment.toastValidation(getContext().getString(R.string.error_saving_signature));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the preview's image while stopped; onResume's refresh sets it again from the
        // binding.
        preview.setImageId(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh(environment.getScope());
    }
}
