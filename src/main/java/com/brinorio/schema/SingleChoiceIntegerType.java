/*
 * Integer type limited to labelled options kept in insertion order, which can assign the next free
 * number itself. A value renders as its label and is carried as a numeric protobuf value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;

public class SingleChoiceIntegerType extends Type<Integer> implements ChoiceType {
	/**
	 * Highest option value added so far. It starts at -1 so that the first auto-numbered option
	 * gets 0.
	 */
	private int largest;
	private LinkedHashMap<Integer, String> options = new LinkedHashMap<Integer, String>();

	public SingleChoiceIntegerType(Map<Integer, String> options) {
		super(Integer.class);
		largest = -1;

		for (Map.Entry<Integer, String> entry : options.entrySet())
			addOption(entry.getKey(), entry.getValue());
	}

	public SingleChoiceIntegerType() {
		this(new LinkedHashMap<Integer, String>());
	}

	public void addOption(int value, String option) {
		options.put(value, option);
		largest = Math.max(largest, value);
	}

	public void addOption(String option) {
		// Numbering continues after the current largest value and does not fill gaps. With options
		// 0 and 5, the next call uses 6.
		addOption(largest + 1, option);
	}

	@Override
	public boolean hasOption(Object value) {
		return options.containsKey(value);
	}

	@Override
	public Map<Integer, String> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return "single-choice-integer " + options;
	}

	@Override
	protected String valueToString(Integer value, String format) {
		String label = options.get(value);
		if (label == null)
			label = "";

		return label;
	}

	@Override
	protected Message.Value toPbImplementation(Object value) {
		Message.Value.Builder v = Message.Value.newBuilder();
		v.setType(Message.Value.Type.NUMERIC);
		// The cast throws if the value is not an Integer.
		v.setNumeric((Integer) value);
		return v.build();
	}

	@Override
	protected Object fromPbImplementation(Message.Value pb) {
		// The decoded number is not checked against the options.
		return pb.hasNumeric() ? pb.getNumeric() : null;
	}
}
