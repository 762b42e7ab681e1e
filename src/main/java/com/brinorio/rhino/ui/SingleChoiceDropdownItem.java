/*
 * A SingleChoiceItem that only passes its view, label and binding to the parent constructor.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

public class SingleChoiceDropdownItem extends SingleChoiceItem {

	public SingleChoiceDropdownItem(View view, FormatString label, String binding) throws CodeError {
		super(view, label, binding);
	}

}
