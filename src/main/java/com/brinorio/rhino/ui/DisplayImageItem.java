package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * Shows the image at src; the item itself carries no label.
 */
public class DisplayImageItem extends ViewItem {

	private FormatString src;

	public DisplayImageItem(View view, FormatString src) {
		super(view);
		this.src = src;
	}

	public FormatString getSrc() {
		return src;
	}

}
