/*
 * A labelled group of view items that applies label style 1 on construction.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

public class Column extends ItemGroup<ViewItem> {

	public Column(View view, FormatString label) {
		super(view, label);
		setLabelStyle(1);
	}

}
