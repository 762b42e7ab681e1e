/*
 * A form group that places the label view of each labeled child in the group just before the child
 * itself.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ItemGroup;
import com.brinorio.rhino.ui.ViewItem;

public class LinearForm extends WidgetGroup<ViewItem> {

    public LinearForm(WidgetEnvironment environment, ItemGroup<ViewItem> item) {
        super(environment, item);
    }

    @Override
    public void constructView(ViewGroup container) {
        setView(inflateFormComponent(container, R.layout.form));
    }

    @Override
    public void addWidget(Widget widget) {
        if (widget instanceof LabeledWidget) {
            TextView labelView = ((LabeledWidget) widget).getLabelView();
            // Labels that already have a parent are skipped, because Android rejects adding one
            // view to two parents.
            if (labelView != null && labelView.getParent() == null) {
                this.viewGroup.addView(labelView);
            }
        }
        super.addWidget(widget);
    }
}
