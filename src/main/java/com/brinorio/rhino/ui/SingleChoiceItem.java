package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.schema.ChoiceType;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Enables a user to pick the values of an enum.
 */
public abstract class SingleChoiceItem extends ViewItem {
	// The string describing the value that this input is bound to
    private String bind;
    // The enum type this binds to
	private ChoiceType type;
	// The options to offer (e.g. a subset of the enum); all enum values by default
	private Object[] options;
	
	/*
	 * Create a new input for a single choice item.
	 *  @param view the view the item is in
	 *  @param label the label to display with the item
	 *  @param bind a binding string pointing to the enum that this item will set
	 */
	public SingleChoiceItem(View view, FormatString label, String bind) throws CodeError {
		super(view, label);
		this.bind = bind;

        // Resolves the binding against the view's variables; an unknown binding yields a null
        // type, which fails the enum check below.
        Type t = view.getExpressionType(bind);
        if (!(t instanceof SingleChoiceStringType) &&
                !(t instanceof SingleChoiceIntegerType) &&
                !(t instanceof SingleChoiceBooleanType)) {
            // Only the string, integer and boolean single-choice types are accepted, so the cast
            // to ChoiceType below cannot fail.
            throw new UndefinedError(bind, "is not an enum");
        }
		this.type = (ChoiceType) t;

		// All options are visible by default
		Map<?,String> optionsMapping = type.getOptions();
		// Copies the keys in the order type.getOptions() iterates them, so the default option
		// order follows that map.
		options = new Object[optionsMapping.size()];
		int i = 0;
		for( Object k : optionsMapping.keySet() ) {
		    options[i] = k;
		    i++;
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
	 * Get the enum type being used by this item
	 */
	public ChoiceType getBindingType() {
		return type;
	}
	
    /*
     * Limit the values that this item can take to a specific list of options.
     * Note: if any of these options is not in the original list, they will be ignored.
     */
	public void setOptions( Object[] options ) {
	    // Stored without checking; values not known to the enum are dropped later by
	    // getValidOptions.
	    this.options = options;
	}

    /*
     * Get the valid options that this item can take.
     * @return a map of enum values to labels.
     */
	public Map<Object,String> getValidOptions() {
	    // Builds the result in the order of options, not enum order, skipping any option the type
	    // does not have. A duplicate option appears once.
	    Map<?,String> allOptions = type.getOptions();
	    Map<Object,String> validOptions = new LinkedHashMap<Object,String>();
	    for ( Object option : options ) {
	        if ( type.hasOption(option) ) {
	            validOptions.put(option, allOptions.get(option));
	        }
	    }
	    return validOptions;
	}

	/*
	 * Get the enum value that this input is set to.
	 * This is the enum value and is not translated into the label.
	 */
	public Object getValue(Evaluable scope) {
	    // Returns the raw enum value, which may be null if the binding is unset.
	    return scope.evaluate(bind);
	}

	/*
	 * This element is editable
	 */
	@Override
	public boolean isEditable() {
		return true;
	}
}
