/*
 * Adds an optional label to a widget. The label view is inflated only when the item has a label,
 * its text is evaluated again on refresh, and hiding the widget hides the label too. The static
 * getLabel helpers build the label text and mark required items with a trailing asterisk.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.ViewItem;

public abstract class LabeledWidget<I extends ViewItem> extends Widget<I> {
    public static final Logger log = Logger.get("LabeledWidget");
    private TextView labelView;
    /**
     * Captured once from the item at construction; only whether it is present decides if a label
     * view exists.
     */
    private FormatString label;

    public LabeledWidget(WidgetEnvironment environment, I item) {
        super(environment, item);
        this.label = item.getLabel();
    }

    @Override
    public void constructView(ViewGroup container) {
        if (label != null) {
            labelView = inflateFormComponent(container, R.layout.form_label);
        }
    }

    public void setLabelView(TextView labelView) {
        this.labelView = labelView;
    }

    /**
     * Refresh the label.
     */
    @Override
    public void refresh(Evaluable scope) {
        super.refresh(scope);
        if (labelView != null) {
            try {
                labelView.setText(getLabel(getItem(), scope));
            } catch (Exception e) {
                log.warn("Label error", e);
                environment.toastValidation(e.getMessage());
            }
        }
    }

    public TextView getLabelView() {
        return labelView;
    }
    
    public static String getLabel(ViewItem item, Evaluable scope) {
        String label = item.getLabel(scope);
        if (item.isRequired()) {
            // For example, a required item labelled Name yields Name *.
            label += " *";
        }
        return label;
    }

    public static String getLabel(ViewItem item, Evaluable scope, String def) {
        String label = item.getLabel(scope);
        // A null or empty label falls back to def: an empty label with def Date on a required item
        // gives Date *.
        if ( (label == null) || (label.equals("")) ) {
        	label = def;
        }
        if (item.isRequired()) {
            label += " *";
        }
        return label;
    }
    
    @Override
    public void setVisibility(boolean visible) {
        View label = getLabelView();
        View component = getView();
        if (label != null) {
            // GONE rather than INVISIBLE, so a hidden widget and its label take no space in the
            // layout.
            label.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (component != null) {
            component.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
