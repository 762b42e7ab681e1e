package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * Shows the HTML at src; the item itself has no label.
 */
public class HtmlItem extends ViewItem {

	private FormatString src;

	public HtmlItem(View view, FormatString src) {
		super(view);
		this.src = src;
	}

	public FormatString getSrc() {
		return src;
	}

}
