/*
 * Schema type for a set of String choices, each key mapped to a label kept in insertion order;
 * values render as comma-separated labels and travel as the string-set list of a SET_STRING
 * Message.Value.
 */
package com.brinorio.schema;

import com.brinorio.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MultipleChoiceStringType extends Type<Set> implements ChoiceType {

	private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
	
	public MultipleChoiceStringType(Map<String, String> options) {
		super(Set.class);
		
		for (Map.Entry<String, String> entry : options.entrySet()) {
			addOption(entry.getKey(), entry.getValue());
		}
	}
	
	public MultipleChoiceStringType() {
		this(new LinkedHashMap<String, String>());
	}
    
    public void addOption(String value, String option) {
    	// Putting an existing key replaces its label but keeps its first position in the map.
    	options.put(value, option);
    }
    
    @Override
	public boolean hasOption(Object value) {
		return options.containsKey(value);
	}
    
    /** Returns the options map. */
	public Map<String, String> getOptions() { return options; }
	
	public String toString() {
		return "multiple-choice " + options;
	}

    @Override protected String valueToString(Set value, String format) {
        String result = "";
        for (Object i : value) {
            // Members without a label are skipped, and the set's order is kept, so a TreeSet gives
            // labels sorted by key.
            String option = options.get(i);
             if (option != null) {
                 result += option;
                 result += ", ";
             }
         }
         // Cuts the trailing ", "; an empty set, or one with no labelled members, gives an empty
         // string.
         if (result.length() > 2) {
             result = result.substring(0, result.length() - 2);
         }
         return result;
    }
    
     @Override protected Message.Value toPbImplementation(Object value) {
        Message.Value.Builder builder = Message.Value.newBuilder();
        builder.setType(Message.Value.Type.SET_STRING);
        builder.addAllSetString((Set<String>)value);
        return builder.build();
    }

    @Override protected Object fromPbImplementation(Message.Value pb) {
        // Returns a sorted TreeSet, empty when the message holds no strings.
        return new TreeSet<String>(pb.getSetStringList());
    }
}
