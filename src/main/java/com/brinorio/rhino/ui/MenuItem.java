/*
 * A labelled group whose children are ButtonItems.
 */
package com.brinorio.rhino.ui;

import com.brinorio.FormatString;

public class MenuItem extends ItemGroup<ButtonItem> {

	public MenuItem(View view, FormatString label) {
		super(view, label);
	}

}
