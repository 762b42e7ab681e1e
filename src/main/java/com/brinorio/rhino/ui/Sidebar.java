/*
 * Holds an ordered list of sidebar entries, each a labelled view item with an integer state and an
 * optional icon reference. getVisibleItems filters the entries for a given context.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

public class Sidebar extends ViewItem {

	private List<Item> items = new ArrayList<Item>();

	public Sidebar(View view) {
		super(view);
	}

	/**
	 * Creates the entry on the sidebar's own view, appends it and returns it so the caller can set
	 * an icon.
	 */
	public Item addItem(FormatString label, int state) {
		Item item = new Item(getView(), label, state);
		items.add(item);
		return item;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Builds a new list, in the original order, of the entries whose isHidden check is false for
	 * the context.
	 */
	public List<Item> getVisibleItems(Evaluable context) {
		List<Item> visible = new ArrayList<Item>();
		for (Item item : items) {
			if (!item.isHidden(context)) {
				visible.add(item);
			}
		}
		return visible;
	}

	public static class Item extends ViewItem {

		private FormatString iconRef;
		private int state;

		public Item(View view, FormatString label, int state) {
			super(view, label);
			this.state = state;
		}

		public FormatString getIconRef() {
			return iconRef;
		}

		public void setIconRef(FormatString iconRef) {
			this.iconRef = iconRef;
		}

		public String getIconRef(Evaluable context) {
			return iconRef != null ? iconRef.format(context) : null;
		}

		public int getState() {
			return state;
		}

	}

}
