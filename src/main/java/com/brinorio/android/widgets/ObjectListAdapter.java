/*
 * Adapts a DataSet for a spinner and can put a "none" entry first. When allowNone is set, every
 * position is shifted by one: position 0 maps to null and shows a placeholder label. Count and
 * lookups read objects directly, so setObjects must be called first.
 */
package com.brinorio.android.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinorio.android.R;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;

public class ObjectListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private boolean allowNone = true;
    private DataSet objects;

    public ObjectListAdapter(LayoutInflater inflater, boolean allowNone) {
        this.inflater = inflater;
        this.allowNone = allowNone;
    }

    public void setObjects(DataSet objects) {
        this.objects = objects;
        super.notifyDataSetChanged();
    }

    /**
     * Matches with equals. For example, with allowNone an item at data index 2 gives position 3,
     * and a missing item gives 0, the none entry; without allowNone a missing item falls back to
     * 0, the first item.
     */
    public int getIndex(Item item) {
        int offset = allowNone ? 1 : 0;

        for (int i = 0; i < objects.size(); ++i) {
            if (objects.get(i).equals(item)) {
                return i + offset;
            }
        }
        return offset > 0 ? offset - 1 : 0;
    }

    @Override
    public int getCount() {
        int offset = allowNone ? 1 : 0;
        return objects.size() + offset;
    }

    @Override
    public Item getItem(int position) {
        int offset = allowNone ? 1 : 0;
        // Positions below the offset, meaning only position 0 and only when allowNone is set, map
        // to no item.
        return position < offset ? null : objects.get(position - offset);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only its text is replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.form_spinner_item, parent, false);
        }
        TextView textItem = (TextView) convertView;
        Item item = getItem(position);
        String label = (item == null) ? "-- select one --" : item.getDisplay();
        textItem.setText(label);
        return convertView;
    }
}
