/*
 * String type restricted to labelled options kept in insertion order. A value renders as its label
 * and is carried as a text protobuf value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceStringType extends Type<String> implements ChoiceType {

	private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();

	public SingleChoiceStringType() {
		super(String.class);

	}

	public void addOption(String value, String label) {
		// The first argument is the stored value and the second its display label. Re-adding a
		// value replaces its label.
		options.put(value, label);
	}

	@Override
	public Map<String, String> getOptions() {
		return options;
	}

	@Override
	public boolean hasOption(Object value) {
		return options.containsKey(value);
	}

	@Override
	public String toString() {
		return "single-choice " + options;
	}

	@Override
	protected String valueToString(String value, String format) {
		String label = options.get(value);
		// Unknown values render as an empty string.
		if (label == null)
			label = "";

		return label;
	}

	@Override
	protected Message.Value toPbImplementation(Object value) {
		Message.Value.Builder v = Message.Value.newBuilder();
		v.setType(Message.Value.Type.TEXT);
		v.setText((String) value);
		return v.build();
	}

	@Override
	protected Object fromPbImplementation(Message.Value pb) {
		return pb.hasText() ? pb.getText() : null;
	}
}
