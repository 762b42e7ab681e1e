/*
 * A read-only labelled widget whose inflated view is a SignaturePreview. Every refresh passes the
 * UUID held by the binding to the preview. onStop sets the preview's id to null, and onResume
 * refreshes from the environment's scope to set it again.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.SignaturePreview;
import com.brinorio.rhino.ui.ViewSignatureItem;

/**
 * Shows the signature attachment a binding holds, downloading it when the device lacks it.
 */
public class ViewSignatureImpl extends LabeledWidget<ViewSignatureItem> {

    public ViewSignatureImpl(WidgetEnvironment environment, ViewSignatureItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup container) {
        super.constructView(container);
        setView(inflateFormComponent(container, R.layout.form_view_signature));
    }

    @Override
    public void refresh(Evaluable scope) {
        // The cast below needs the view from form_view_signature to be a SignaturePreview, and the
        // binding to hold a UUID or null.
        super.refresh(scope);
        ((SignaturePreview) view).setImageId((UUID) scope.evaluate(item.getBinding()));
    }

    @Override
    public void onStop() {
        super.onStop();
        ((SignaturePreview) view).setImageId(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume gets no scope, so the environment's current one is used.
        refresh(environment.getScope());
    }
}
