package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * The label argument is used as the image source, and the item itself carries no label.
 */
public class DisplayImageItem extends ViewItem {

	private FormatString src;

	public DisplayImageItem(View view, FormatString label) {
		super(view);
		src = label;
	}

	public FormatString getSrc() {
		return src;
	}

}
