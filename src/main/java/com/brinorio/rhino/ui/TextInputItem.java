package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.DecimalType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;

/*
 * Enables a user to input a textual or numeral value, such as a string, int or decimal.
 */
public class TextInputItem extends ViewItem {
	// The string describing the value that this input is bound to
    private String bind;
    // The variable being bound to
    private Variable var;
    // The type of the binding
    private Type type;
    // The placeholder string to show if no value is input
    private FormatString placeholder;
    
    /*
     * Create a new input for an item.
     *  @param view the view the item is in
     *  @param label the label to display with the item
     *  @param bind a binding string pointing to the object that this input will set
     *  @param placeholder an optional string to show as placeholder text
     */
	public TextInputItem(View view, FormatString label, String bind, FormatString placeholder) throws CodeError {
		super(view, label);
		this.bind = bind;
		// Looks up the bound variable first; the placeholder is stored before the null check, but
		// the throw discards the item anyway.
		var = Evaluator.getVariable(view, bind);
		this.placeholder = placeholder;
		if (var == null) {
			throw new UndefinedError(bind);
		}

		Type t = var.getType();
		// Only string, integer and decimal bindings are accepted; every later type check relies on
		// this.
		if (t instanceof StringType || t instanceof IntegerType || t instanceof DecimalType) {
			type = t;
		} else {
			throw new CodeError("textinput can only be used for a string, int or decimal");
		}
	}

    /*
     * Get the binding for this item
     */
	@Override
	public String getBinding() {
		return bind;
	}

	/*
	 * Get the text value that this input is set to, or an empty string if it is unset.
	 */
	public String getTextValue(Evaluable scope) {
	    Object o = scope.evaluate(bind);
	    return o == null ? "" : o.toString();
	}
	
    /**
     * Numbers compare by value, so "1.0" and "1" count as the same for integer and decimal
     * bindings.
     */
    public boolean isEquivalentValue(String a, String b) {
        if ((type instanceof DecimalType || type instanceof IntegerType)) {
            return isSameNumber(a, b);
        } else {
            return a.equals(b);
        }
    }
    
    public static boolean isSameNumber(String a, String b) {
        boolean same;
        try {
            // Parses both as doubles: "2" and "2.00" both give 2.0 and match. If either fails to
            // parse, the raw strings are compared instead.
            same = Double.parseDouble(a) == Double.parseDouble(b);
        }
        catch (NumberFormatException e) {
            same = a.equals(b);
        }
        return same;
    }

    public StringType.Format getFormat () {
        if(type instanceof IntegerType) {
            return StringType.Format.SIGNED_NUMBER;
        }
        else if(type instanceof DecimalType) {
            return StringType.Format.DECIMAL_NUMBER;
        }
        else if(type instanceof StringType) {
            return ((StringType)type).getFormat();
        }
        // Not reached for a type the constructor accepts.
        return StringType.Format.PLAIN;
    }

	/*
	 * Parse a string representation to the corresponding object.
	 */
	public void setTextValue(Evaluable scope, String o) throws NumberFormatException, ScriptError {
	    // An empty string clears the binding to null for every type, rather than parsing it.
	    if (o.length() == 0) {
	        scope.evaluate(bind, null);
	    }
	    else if (type instanceof StringType) {
            scope.evaluate(bind, o);
	    }
	    else if (type instanceof IntegerType) {
	        // Throws NumberFormatException for non-integer text such as "1.5"; the binding is left
	        // unchanged.
	        int i = Integer.parseInt(o);
            scope.evaluate(bind, i);
	    }
	    else if (type instanceof DecimalType) {
	        double d = Double.parseDouble(o);
            scope.evaluate(bind, d);
	    }
	}
	
	/*
	 * This element is editable
	 */
	@Override
	public boolean isEditable() {
		return true;
	}

    public FormatString getPlaceholder() {
        // Falls back to the label when no placeholder was given.
        return placeholder == null ? getLabel() : placeholder;
    }
}
