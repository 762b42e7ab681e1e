/*
 * A view item holding an ordered list of child items of type T and a label style that defaults to
 * 0.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup<T extends ViewItem> extends ViewItem {

	private List<T> children = new ArrayList<T>();
	private int labelStyle = 0;
	
	public ItemGroup(View view) {
		super(view);
	}

	public ItemGroup(View view, FormatString label) {
		super(view, label);
	}
	public List<T> getChildren() {
		return children;
	}
	
	/**
	 * Each child gets a cid from the owning view, keyed by the child's class, before it is
	 * appended; getChildren returns this live list.
	 */
	public void add(T item) throws CodeError {
		item.setCid(getView().nextCid(item.getClass()));
		children.add(item);
	}
	
	public void setLabelStyle(int labelStyle) {
		this.labelStyle = labelStyle;
	}
	
}
