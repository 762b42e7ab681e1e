/*
 * A read-only labelled widget whose inflated view is a PicturePreview. Every refresh passes the
 * UUID held by the binding to the preview. onStop sets the preview's id to null, and onResume
 * refreshes from the environment's scope to set it again.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.rhino.ui.ViewPictureItem;

/**
 * Shows the photo attachment a binding holds, downloading it when the device lacks it.
 */
public class ViewPictureImpl extends LabeledWidget<ViewPictureItem> {

    public ViewPictureImpl(WidgetEnvironment environment, ViewPictureItem item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup container) {
        super.constructView(container);
        setView(inflateFormComponent(container, R.layout.form_view_picture));
    }

    @Override
    public void refresh(Evaluable scope) {
        // The cast below needs the view from form_view_picture to be a PicturePreview, and the
        // binding to hold a UUID or null.
        super.refresh(scope);
        ((PicturePreview) view).setImageId((UUID) scope.evaluate(item.getBinding()));
    }

    @Override
    public void onStop() {
        super.onStop();
        ((PicturePreview) view).setImageId(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume gets no scope, so the environment's current one is used.
        refresh(environment.getScope());
    }
}
