/*
 * Describes an editable field whose binding must type as a datetime, validated at construction.
 * The value is read back as a cast Date and written unchanged through the Evaluable context.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Date;

public class DateTimeItem extends ViewItem {

	private String bind;

	public DateTimeItem(View view, FormatString label, String binding) throws CodeError {
		super(view, label);
		this.bind = binding;
		Type type = view.getExpressionType(binding);
		if (type == null) {
			throw new UndefinedError(binding);
		}
		if (!(type instanceof DateTimeType)) {
			throw new UndefinedError(binding, "only datetime types are supported");
		}
	}
	
	@Override
	public String getBinding() {
		return bind;
	}

	@Override
	public boolean isEditable() {
		return true;
	}
	
	public Date getDate(Evaluable context) {
		// The evaluated value is cast directly, so null passes through and a non-Date result
		// throws ClassCastException.
		return (Date) context.evaluate(bind);
	}
	
	public void setDate(Evaluable context, Date value) throws ScriptError {
		context.evaluate(bind, value);
	}

}
