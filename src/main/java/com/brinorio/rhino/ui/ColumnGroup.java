/*
 * A view item grouping Column children, built without a label.
 */
package com.brinorio.rhino.ui;

public class ColumnGroup extends ItemGroup<Column> {

	private int style = 0;

	public ColumnGroup(View view) {
		super(view);
	}

}
