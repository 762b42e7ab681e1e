package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

/**
 * The label argument is used as the HTML source, and the item itself has no label.
 */
public class HtmlItem extends ViewItem {

	private FormatString src;

	public HtmlItem(View view, FormatString label) {
		super(view);
		src = label;
	}

	public FormatString getSrc() {
		return src;
	}

}
