/*
 * Boolean type whose values are limited to labelled options kept in insertion order. A value
 * renders as its label and is carried in the protobuf message as a numeric 1 or 0.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceBooleanType extends Type<Boolean> implements ChoiceType {
	private LinkedHashMap<Boolean, String> options = new LinkedHashMap<Boolean, String>();


	public SingleChoiceBooleanType() {
		this(new LinkedHashMap<Boolean, String>());
	}

	public SingleChoiceBooleanType(Map<Boolean, String> options) {
		super(Boolean.class);

		for (Map.Entry<Boolean, String> entry : options.entrySet())
			addOption(entry.getKey(), entry.getValue());
	}

	public void addOption(boolean value, String option) {
		// Re-adding a value replaces its label but keeps the value's original position.
		options.put(value, option);
	}

	@Override
	public boolean hasOption(Object value) {
		return options.containsKey(value);
	}

	@Override
	public Map<Boolean, String> getOptions() {
		return options;
	}
	
	@Override
	public String toString() {
		return "boolean " + options;
	}

	@Override
	protected String valueToString(Boolean value, String format) {
		String label = options.get(value);
		// A value with no option renders as an empty string rather than failing.
		if (label == null)
			label = "";
		
		return label;
	}

	@Override
	protected Message.Value toPbImplementation(Object value) {
		Message.Value.Builder v = Message.Value.newBuilder();
		v.setType(Message.Value.Type.NUMERIC);
		
		// Anything other than Boolean.TRUE, including FALSE, encodes as 0.
		if (value.equals(Boolean.TRUE))
			v.setNumeric(1);
		else
			v.setNumeric(0);
		
		return v.build();
	}

	@Override
	protected Object fromPbImplementation(Message.Value pb) {
		// Decoding treats any positive number as true, so 2 gives true and 0 or -1 gives false. A
		// message without a numeric field gives null.
		return pb.hasNumeric() ? pb.getNumeric() > 0 : null;
	}
}
