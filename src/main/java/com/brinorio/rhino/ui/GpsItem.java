/*
 * Describes an editable location field whose binding must resolve to a location type when the item
 * is built. An optional onChange script string is kept for later use.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.LocationType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

public class GpsItem extends ViewItem {

	private String bind;
	private String onChange;

	public GpsItem(View view, FormatString label, String binding) throws CodeError {
		super(view, label);
		this.bind = binding;
		Type type = view.getExpressionType(binding);
		// An unknown binding and a binding of the wrong type raise UndefinedError with different
		// messages.
		if (type == null) {
			throw new UndefinedError(binding);
		}
		if (!(type instanceof LocationType)) {
			throw new UndefinedError(binding, " only location types are supported");
		}
	}
	
	public String getOnChange() {
		return onChange;
	}

	public void setOnChange(String onChange) {
		this.onChange = onChange;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getBinding() {
		return bind;
	}
	
}
