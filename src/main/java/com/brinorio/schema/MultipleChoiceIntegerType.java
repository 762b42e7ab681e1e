/*
 * Schema type for a set of Integer choices, each mapped to a label kept in insertion order.
 * Options are given with explicit keys or appended under the next number above the largest key so
 * far; values render as comma-separated labels and travel as the item list of a SET Message.Value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MultipleChoiceIntegerType extends Type<Set> implements ChoiceType {
	/**
	 * Starts at -1 so the first automatically numbered option gets key 0.
	 */
	private int largest = -1;
	
	private LinkedHashMap<Integer, String> options = new LinkedHashMap<Integer, String>();
	
	public MultipleChoiceIntegerType(Map<Integer, String> options) {
		super(Set.class);
		
		for (Map.Entry<Integer, String> entry : options.entrySet()) {
			addOption(entry.getKey(), entry.getValue());
		}
	}
	
	public MultipleChoiceIntegerType() {
		this(new LinkedHashMap<Integer, String>());
	}
    
    public void addOption(int value, String option) {
    	options.put(value, option);
    	largest = Math.max(largest, value);
    }

    public void addOption(String option) {
    	// After addOption(5, "x"), addOption("y") uses key 6.
    	addOption(largest + 1, option);
    }
    
    @Override
	public boolean hasOption(Object value) {
		return options.containsKey(value);
	}
    
    /** Returns the options map. */
	public Map<Integer, String> getOptions() { return options; }
	
	public String toString() {
		return "multiple-choice-integer " + options;
	}

    @Override protected String valueToString(Set value, String format) {
        String result = "";
        // Follows the set's own order and skips members without a label, so {1, 3} with only 1
        // labelled "A" renders as "A".
        for (Object i : value) {
            String option = options.get(i);
             if (option != null) {
                 result += option;
                 result += ", ";
             }
         }
         // Cuts the final ", "; an empty result stays empty.
         if (result.length() > 2) {
             result = result.substring(0, result.length() - 2);
         }
         return result;
    }
    
     @Override protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder builder = Message.Value.newBuilder();
        builder.setType(Message.Value.Type.SET);
        builder.addAllItem((Set<Integer>)value);
        return builder.build();
    }

    @Override protected Object fromPbImplementation(Message.Value pb) {
        // Returns a sorted TreeSet, empty rather than null when the message has no items.
        return new TreeSet<Integer>(pb.getItemList());
    }
}
