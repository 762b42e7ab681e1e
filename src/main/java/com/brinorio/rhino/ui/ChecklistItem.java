/*
 * Describes an editable multi-select field bound to an expression whose type must be a
 * multiple-choice string or integer type. The constructor copies the type's option keys, in the
 * map's iteration order, as the starting options. setOptions can replace that array, and
 * getValidOptions filters it back against the type. getValue and setValue read and write the bound
 * set through an Evaluable context.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.ChoiceType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChecklistItem extends ViewItem {

	private String bind;
	private ChoiceType type;
	private Object[] options;

	public ChecklistItem(View view, FormatString label, String binding) throws CodeError {
		super(view, label);
		this.bind = binding;
		
		Type type = view.getExpressionType(binding);
		// Any other type, including null for an unknown binding, is rejected with UndefinedError.
		if (type instanceof MultipleChoiceStringType || type instanceof MultipleChoiceIntegerType) {
			this.type = (ChoiceType) type;

			Map<?, String> options = this.type.getOptions();
			this.options = new Object[options.size()];
			int i=0;
			for (Object k : options.keySet()) {
				this.options[i++] = k;
			}
		} else {
			throw new UndefinedError(binding, "is not an enum_set");
		}
	}
	
	public String getBinding() {
		return bind;
	}

	public void setOptions(Object[] options) {
		this.options = options;
	}
	
	/**
	 * Keeps only the options the type still reports through hasOption, in the order of the options
	 * array, each paired with its label. For example, options {3, 1, 9} against a type offering 1
	 * and 3 give {3, 1}.
	 */
	public Map<Object, String> getValidOptions() {
		Map<?, String> allOptions = type.getOptions();
		Map<Object, String> validOptions = new LinkedHashMap<Object, String>();
		for (Object v : options) {
			if (type.hasOption(v)) {
				validOptions.put(v, allOptions.get(v));
			}
		}
		return validOptions;
	}
	
	@SuppressWarnings("unchecked")
	public Set<?> getValue(Evaluable context) {
		// An unset (null) binding comes back as a new empty TreeSet, so callers never receive
		// null.
		Object v = context.evaluate(bind);
		return v == null ? new TreeSet<Object>() : (Set<Object>) v;
	}

	@SuppressWarnings("unchecked")
	public void setValue(Evaluable context, Set<?> value) throws ScriptError {
		context.evaluate(bind, (Set<Object>) value);
	}
	
	@Override
	public boolean isEditable() {
		return true;
	}
	
}
