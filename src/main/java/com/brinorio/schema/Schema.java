/*
 * Registry of object types keyed by name, plus a mutable error list that callers append to through
 * getErrors.
 */
package com.brinorio.schema;

import com.brinorio.CodeError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schema {
	private Map<String, ObjectType> objectTypes = new HashMap<String, ObjectType>();
    private List<CodeError> errors = new ArrayList<CodeError>();

	public Schema() {
	}

	public ObjectType getObjectType(String name) {
		return name == null ? null : objectTypes.get(name);
	}
	
	public void addObjectType(ObjectType type) {
		// Adding a type whose name is already registered replaces the earlier type.
		objectTypes.put(type.getName(), type);
	}
	
	public String[] getObjectTypes() {
		int n = objectTypes.size();
		
		String[] types = new String[n];
		// Names come out in HashMap order, which is unspecified.
		return objectTypes.keySet().toArray(types);
	}

    public List<CodeError> getErrors() {
        return errors;
    }
}
