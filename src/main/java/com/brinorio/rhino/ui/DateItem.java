/*
 * Describes an editable date field whose binding must type as a date or a datetime, checked at
 * construction. Reading unwraps a Day value into a Date. Writing wraps the Date in a new Day when
 * the bound type is a date, so the stored value matches the schema type.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.data.Day;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.DateType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateItem extends ViewItem {
	
	static private final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd");
	private String bind;
    private Type type;

	public DateItem(View view, FormatString label, String binding) throws CodeError {
		super(view, label);
		this.bind = binding;
        type = view.getExpressionType(binding);
		if (type == null) {
			throw new UndefinedError(binding);
		}
		// The null check runs first, so an unknown binding gets the plain undefined error instead
		// of the type-mismatch message.
		if (!(type instanceof DateType) && !(type instanceof DateTimeType)) {
			throw new UndefinedError(binding, "only date and datetime types are supported");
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
		Object v = context.evaluate(bind);
		// Any value that is not a Day is cast to Date, so a null result stays null.
		return v instanceof Day ? ((Day)v).getDate() : (Date)v;
	}
	
	public void setDate(Evaluable context, Date value) throws ScriptError {
		if (type instanceof DateType) {
			// A null date is written as null rather than wrapped.
			context.evaluate(bind, value == null ? null : new Day(value));
		}
		else {
			context.evaluate(bind, value);
		}
	}
}
