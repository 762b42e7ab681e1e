/*
 * Lays out a group of info items as a table. constructView inflates the table and, when the item
 * has headings, adds a bold header row with one cell for the label heading and one for the value
 * heading. addWidget accepts only InfoItem children. Each child becomes a Row that inflates a
 * two-cell row into the group's view and is added and registered. A Row rewrites its label and
 * text from the scope on every refresh.
 */
package com.brinorio.android.widgets;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.TableItem;
import com.brinorio.rhino.ui.ViewItem;

/**
 * A table of label and value rows, one per info item, under an optional heading row.
 */
public class TableImpl extends WidgetGroup<InfoItem> {

    public TableImpl(WidgetEnvironment environment, TableItem item) {
        super(environment, item);
    }

    private TableItem getTable() {
        return (TableItem) item;
    }

    @Override
    public void constructView(ViewGroup container) {
        ViewGroup table = inflateFormComponent(container, R.layout.form_table);
        if (getTable().hasHeading()) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // attachToRoot is false, so the table is used only for layout parameters. The header
            // is added to the table after its cells are filled.
            ViewGroup header = (ViewGroup) inflater.inflate(R.layout.form_static_table_header_row, table, false);
            // There are exactly two header cells, label heading first, matching the order of each
            // Row's label and value cells.
            for (FormatString heading : new FormatString[] {getTable().getLabelHeading(),
                    getTable().getValueHeading()}) {
                TextView cell = (TextView) inflater.inflate(R.layout.form_static_table_header_cell, header, false);
                cell.setTypeface(cell.getTypeface(), Typeface.BOLD);
                // A missing heading still gets an empty cell, which keeps the columns aligned.
                // Headings are formatted once, with the scope at construction, and are not updated
                // on refresh.
                cell.setText(heading == null ? "" : heading.format(environment.getScope()));
                header.addView(cell);
            }
            table.addView(header);
        }
        setView(table);
    }

    @Override
    public void addWidget(ViewItem rowItem) {
        // Children that are not InfoItem are dropped and get no view.
        if (rowItem instanceof InfoItem) {
            Row row = new Row(environment, (InfoItem) rowItem);
            row.constructView(viewGroup);
            addWidget(row);
            registerWidget(row);
        }
    }

    /**
     * One row: the info item's label, then its text.
     */
    private static class Row extends Widget<InfoItem> {
        private TextView label;
        private TextView value;

        Row(WidgetEnvironment environment, InfoItem item) {
            super(environment, item);
        }

        @Override
        public void constructView(ViewGroup container) {
            ViewGroup row = inflateFormComponent(container, R.layout.form_static_table_row);
            // Both cells use the same cell layout and are added in order, so the label sits in the
            // first column.
            label = inflateFormComponent(row, R.layout.form_static_table_cell);
            value = inflateFormComponent(row, R.layout.form_static_table_cell);
            row.addView(label);
            row.addView(value);
            setView(row);
        }

        @Override
        public void refresh(Evaluable scope) {
            super.refresh(scope);
            try {
                label.setText(item.getLabel(scope));
                value.setText(item.getText(scope));
            } catch (Exception e) {
                devLog.error("Error on refresh of " + item.getBinding(), e);
            }
        }
    }
}
