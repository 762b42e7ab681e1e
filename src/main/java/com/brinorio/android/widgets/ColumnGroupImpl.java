/*
 * Lays out child column groups inside a LinearLayout. In a horizontal layout, each column gets an
 * equal share of the width via width 0 and weight 1, and a divider is added after it.
 * constructChildren calls addWidget for each child through the superclass, then drops the trailing
 * divider. A column with a label gets a heading view inserted as its first child.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinorio.FormatString;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.Column;
import com.brinorio.rhino.ui.ColumnGroup;

public class ColumnGroupImpl extends WidgetGroup<Column> {

    public ColumnGroupImpl(WidgetEnvironment environment, ColumnGroup item) {
        super(environment, item);
    }
    

    @Override
    public void constructView(ViewGroup parentView) {
        setView(inflateFormComponent(parentView, R.layout.column_group));
    }

    @Override
    public void addWidget(Widget widget) {
        // Every child added here must be a WidgetGroup of Column, or this cast fails.
        @SuppressWarnings("unchecked")
        WidgetGroup<Column> group = (WidgetGroup<Column>)widget;
        
        LinearLayout columnGroupWidget = (LinearLayout) view;
        ViewGroup columnWidget = (ViewGroup) group.getView();
        if (columnGroupWidget.getOrientation() == LinearLayout.HORIZONTAL) {
            // The column's view must already carry LinearLayout.LayoutParams. The cast fails
            // otherwise.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) columnWidget.getLayoutParams();
            // Zero width with weight 1 splits the free width evenly, so three columns each get a
            // third of what the dividers leave.
            params.width = 0;
            params.weight = 1f;
            columnWidget.setLayoutParams(params);
        }
        FormatString label = group.getItem().getLabel();
        if (label != null) {
            TextView labelWidget = inflateFormComponent(columnWidget, R.layout.form_heading);
            labelWidget.setText(label.toString());
            // Index 0 puts the heading above the column's own child widgets.
            columnWidget.addView(labelWidget, 0);
        }

        columnGroupWidget.addView(columnWidget);
        
        if (columnGroupWidget.getOrientation() == LinearLayout.HORIZONTAL) {
            viewGroup.addView(inflateFormComponent(columnGroupWidget, R.layout.column_divider));
        }
    }
    
    @Override
    public void constructChildren() {
        super.constructChildren();
        
        LinearLayout columnGroupWidget = (LinearLayout) view;
        // If we have a trailing divider, remove it
        int last = columnGroupWidget.getChildCount() - 1;
        // Runs only when there are at least two children. The id check means a column in last
        // place, as in a vertical layout with no dividers, is kept.
        if (last > 0) {
            View lastChild = columnGroupWidget.getChildAt(last);
            if (lastChild.getId() == R.id.column_divider) {
                columnGroupWidget.removeViewAt(last);
            }
        }
    }
}
