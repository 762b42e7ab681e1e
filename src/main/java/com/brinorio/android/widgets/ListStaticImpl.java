/*
 * Renders a data set either as a table of column cells or as a list of text rows inside one
 * container layout, chosen by whether the definition has columns. setObjects sends the items to
 * constructTable or constructList, and both rebuild the container from scratch and tag each row
 * view with its Item so listeners can recover it. In selection mode rows are also kept by item id,
 * and a tap marks the row selected and calls updateAndValidate. In clickable mode a tap runs the
 * one action directly or offers a popup of labelled actions. getContainer searches the current
 * view, so the layout from constructView must be in place before rows are built.
 */
package com.brinorio.android.widgets;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.R;
import com.brinorio.android.ViewActivity;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionExpression;
import com.brinorio.rhino.ui.InfoItem;
import com.brinorio.rhino.ui.ListItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.widget.PopupMenu;

public class ListStaticImpl extends QueryWidget {
    public static final Logger log = Logger.get("ListStaticImpl");

    /**
     * Shared by every row in selection mode; the tapped view itself becomes the selected row.
     */
    private View.OnClickListener selectionListener = new View.OnClickListener() {
        public void onClick(View view) {
            setSelectedRow(view);
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Actions come from the list definition, and the row supplies only the Item through
            // its tag. One action runs at once, several are offered in a popup, and with none the
            // tap does nothing.
            final List<ListItem.Action> actions = getItem().getActions();
            final Item item = itemFromRow(view);
            if (actions.size() == 1) {
                ListItem.Action action = actions.get(0);
                performAction(action, item);
            } else if (actions.size() > 1) {
                PopupMenu popup = new PopupMenu(getContext(), view);

                // Maps each menu entry back to its action so the menu callback knows which one was
                // picked; actions without a label get no entry and cannot be chosen from the
                // popup.
                final Map<MenuItem, ListItem.Action> menuItems = new HashMap<MenuItem, ListItem.Action>();
                for (ListItem.Action action : actions) {
                    if (action.getLabel() != null) {
                        MenuItem menuItem = popup.getMenu()
                                .add(action.getLabel().format(environment.getScope()));
                        menuItems.put(menuItem, action);
                    }
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        ListItem.Action action = menuItems.get(menuItem);
                        performAction(action, item);
                        return true;
                    }
                });
                popup.show();
            }
        }
    };
    /**
     * Row view currently marked selected, or null; getSelectedItem reads the item from its tag.
     */
    private View selectedRow = null;
    /**
     * Header row of the last built table, kept so setError can recolour its cells; null for plain
     * lists and for tables without a header row.
     */
    private View headerView = null;
    /**
     * Row views keyed by item id, filled only in selection mode and cleared on every rebuild, so
     * setSelection can find the view for an item.
     */
    private Map<UUID, View> rows = new HashMap<UUID, View>();

    public ListStaticImpl(WidgetEnvironment environment, ListItem item) {
        super(environment, item);
    }

    /**
     * Runs the action's press function, if it has one, through the host activity, built against
     * the widget scope with the row item; the cast requires the host activity to be a
     * ViewActivity.
     */
    private void performAction(ListItem.Action action, Item item) {
        FunctionExpression expr = action.getOnPress();
        ViewActivity activity = (ViewActivity) this.activity;
        if (expr != null) {
            activity.performButtonAction(expr.getFunctionCall(getScope(), item, item), false);
        }
    }

    @Override
    public void constructView(ViewGroup container) {
        super.constructView(container);
        // setObjects makes the same hasColumns choice, so the rows built later always match the
        // layout inflated here.
        if (item.hasColumns()) {
            setView(inflateFormComponent(container, R.layout.form_static_table));
        } else {
            setView(inflateFormComponent(container, R.layout.form_static_list));
        }
    }

    @Override
    public void setError(boolean error) {
        super.setError(error);
        // Header cells turn red on error and blue otherwise; lists and tables without a header
        // rely on the base handling alone.
        if (headerView != null) {
            for (int i = 0; i < ((ViewGroup) headerView).getChildCount(); i++) {
                View child = ((ViewGroup) headerView).getChildAt(i);
                if (child != null) {
                    child.setBackgroundResource(error ? R.color.primary_red : R.color.primary_blue);
                }
            }
        }
    }

    /**
     * Clearing the map and removing old views first keeps rows from an earlier data set off the
     * screen and out of the id lookup.
     */
    private void constructTable(DataSet items) {
        rows.clear();
        Evaluable scope = getScope();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout container = getContainer();
        container.removeAllViews();
        // Header labels are evaluated against the widget scope and shown in bold, one cell per
        // column.
        if (item.hasHeaderRow()) {
            final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.form_static_table_header_row, container, false);
            for (InfoItem column : item.getColumns()) {
                TextView textView = (TextView) inflater.inflate(R.layout.form_static_table_header_cell, row, false);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setText(column.getLabel(scope));
                row.addView(textView);
            }
            container.addView(row);
            headerView = row;
        } else {
            headerView = null;
        }
        int layoutId;
        if (item.isClickableList()) {
            layoutId = R.layout.form_static_table_row;
        } else {
            layoutId = R.layout.form_static_table_row;
        }
        if (!items.isEmpty()) {
            for (Item object : items) {
                ViewGroup row = (ViewGroup) inflater.inflate(layoutId, container, false);
                row.setTag(object);
                // Selection mode wins over clickable mode, so a row gets at most one listener, and
                // only selectable rows enter the map.
                if (item.isSelectionList()) {
                    row.setOnClickListener(selectionListener);
                    rows.put(object.getId(), row);
                } else if (item.isClickableList()) {
                    row.setOnClickListener(clickListener);
                }
                for (InfoItem column : item.getColumns()) {
                    TextView text = (TextView) inflater.inflate(R.layout.form_static_table_cell, row, false);
                    // Cell text is evaluated per column against the row item, unlike header
                    // labels, which use the scope.
                    text.setText(column.getText(object));
                    row.addView(text);
                }
                container.addView(row);
            }
        } else {
            // An empty set shows the definition's empty text as a single row in place of data
            // rows.
            TextView row = (TextView) inflater.inflate(R.layout.form_static_table_empty, container, false);
            row.setText(item.getEmptyText(scope));
            container.addView(row);
        }
    }

    /**
     * Works like constructTable without header or columns: each row is one TextView showing the
     * item's display text, and clickable lists use their own row layout.
     */
    private void constructList(DataSet items) {
        rows.clear();
        Evaluable scope = getScope();
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout container = getContainer();
        container.removeAllViews();
        if (!items.isEmpty()) {
            int layoutId;
            if (item.isClickableList()) {
                layoutId = R.layout.form_static_list_item_clickable;
            } else {
                layoutId = R.layout.form_static_list_item;
            }
            for (Item object : items) {
                TextView text = (TextView) inflater.inflate(layoutId, container, false);
                text.setText(object.getDisplay());
                text.setTag(object);
                if (item.isSelectionList()) {
                    text.setOnClickListener(selectionListener);
                    rows.put(object.getId(), text);
                } else if (item.isClickableList()) {
                    text.setOnClickListener(clickListener);
                }
                container.addView(text);
            }
        } else {
            TextView text = (TextView) inflater.inflate(R.layout.form_static_list_item_empty, container, false);
            text.setText(item.getEmptyText(scope));
            container.addView(text);
        }
    }

    protected void setObjects(DataSet items) {
        if (item.hasColumns()) {
            constructTable(items);
        } else {
            constructList(items);
        }
    }

    /**
     * A null selection, or an item with no recorded row, clears the selection, because rows.get
     * then yields null.
     */
    protected void setSelection(Item selection) {
        setSelectedRow(selection == null ? null : rows.get(selection.getId()));
    }

    public LinearLayout getContainer() {
        return (LinearLayout) view.findViewById(R.id.static_list_container);
    }


    @Override
    protected Item getSelectedItem() {
        if (selectedRow == null) {
            return null;
        } else {
            // A deleted item counts as no selection.
            Item item = itemFromRow(selectedRow);
            return item.isDeleted() ? null : item;
        }
    }

    private Item itemFromRow(View row) {
        return (Item) row.getTag();
    }

    /**
     * Unmarks the previous row before marking the new one, so at most one row shows as selected.
     * It then stores the row and calls updateAndValidate so the form sees the change; passing null
     * clears the selection.
     */
    private void setSelectedRow(View row) {
        if (selectedRow != null) {
            selectedRow.setSelected(false);
        }
        if (row != null) {
            row.setSelected(true);
        }
        selectedRow = row;
        updateAndValidate();
    }
}
