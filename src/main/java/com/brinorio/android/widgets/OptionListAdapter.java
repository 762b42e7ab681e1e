/*
 * Adapts a fixed value-to-label map for a spinner. The entries are copied at construction into
 * parallel value and label lists, in the map's iteration order, with an optional leading null
 * value carrying a placeholder label. getItem returns the label and getValue returns the value at
 * the same position.
 */
package com.brinorio.android.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinorio.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptionListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Object> values = new ArrayList<Object>();
	private List<String> labels = new ArrayList<String>();
	
	public OptionListAdapter(LayoutInflater inflater, Map<Object, String> options,  boolean allowNone) {
		if (allowNone) {
			values.add(null);
			labels.add("-- select one --");
		}
		for (Map.Entry<Object, String> entry : options.entrySet()) {
			values.add(entry.getKey());
			labels.add(entry.getValue());
		}
		this.inflater = inflater;
	}
	
	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public String getItem(int position) {
		return labels.get(position);
	}
	
	public Object getValue(int position) {
		return values.get(position);
	}
	
	/**
	 * Matches null-safely with equals. An unknown value returns 0, which is the none entry with
	 * allowNone and the first option otherwise.
	 */
	public int getPosition(Object value) {
		for (int i = 0; i < values.size(); ++i) {
			Object object = values.get(i);
			if ((object == null) ? (value == null) : object.equals(value)) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.form_spinner_item, parent, false);
		}
		TextView textItem = (TextView) convertView;
		String label = getItem(position);
		textItem.setText(label);
		// Each row mirrors the parent's enabled state, so a disabled spinner shows greyed entries.
		textItem.setEnabled(parent.isEnabled());
		return convertView;
	}
}
