package com.brinorio.schema;

import java.util.Map;

public interface ChoiceType {

	/**
	 * Lookup is by key, that is by stored value, not by display label.
	 */
	public boolean hasOption(Object option);
	
	/** Returns the options map from actual value (such as an Integer) to String. */
	public Map<?, String> getOptions();

}
