/*
 * Describes read-only text that comes either from a bound expression or from a format string.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;

public class InfoItem extends ViewItem {
	
	private String bind;
	private FormatString value;

	public InfoItem(View view, FormatString label) {
		super(view, label);
	}
	
	@Override
	public String getBinding() {
		return bind;
	}

	public void setBinding(String binding) {
		this.bind = binding;
	}

	public void setValue(FormatString value) {
		this.value = value;
	}

	public String getText(Evaluable context) {
		// The binding wins when both are set; the result is null only when neither is set.
		return (bind == null && value == null) ? null : bind != null ? Evaluator.evaluateAsString(context, bind) : value.format(context);
	}

}
