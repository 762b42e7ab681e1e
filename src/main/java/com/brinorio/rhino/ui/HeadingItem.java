/*
 * A view item with no label, binding or state of its own.
 */
package com.brinorio.rhino.ui;

public class HeadingItem extends ViewItem {

	public HeadingItem(View view) {
		super(view);
	}

}
