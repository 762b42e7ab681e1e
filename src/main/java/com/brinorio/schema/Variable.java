/*
 * Named, typed, optionally labelled field that may be read-only and may belong to a relationship.
 * Its type tells whether it is the related object, the relationship id or a query. Validation
 * hands non-null values to the type.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Variable {
	private Type type;

	private String name;
	private String label;
	/**
	 * Defaults to true; only the constructors that take a flag can make the variable read-only.
	 */
	private boolean writable = true;
	private Relationship belongsToRelationship;

	public Variable(String name, Type type, String label) {
		this.name = name;
		this.type = type;
		this.label = label;
	}
	
	public Variable(String name, Type type, boolean writable) {
		this.name = name;
		this.type = type;
		this.writable = writable;
	}
	
	public Variable(String name, Type type, boolean writable,
			Relationship belongsTo) {
		this.name = name;
		this.type = type;
		this.writable = writable;
		this.belongsToRelationship = belongsTo;
	}

	public String getName() {
		return name;
	}
	
	public String getIdName() {
		return name + "_id";
	}
	
	public Type getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
	
	public boolean isWritable() {
		return writable;
	}
	
	public boolean isRelationship() {
		// Both checks are needed because a relationship creates an object variable and a string id
		// variable that share the same relationship. The type is what tells them apart.
		return (belongsToRelationship != null) && (type instanceof ObjectType);
	}
	
	public boolean isRelationshipId() {
		return (belongsToRelationship != null) && (type instanceof StringType);
	}

	public Relationship getBelongsTo() {
		return belongsToRelationship;
	}
	
	public boolean isQuery() {
		return (type instanceof QueryType);
	}

	@SuppressWarnings("unchecked")
	public List<ValidationError> validate(Object value) {
		List<ValidationError> errors;

		// Null is always valid here and never reaches the type's validate.
		if (value == null)
			errors = Collections.emptyList();
		else {
			errors = new ArrayList<ValidationError>();

			errors.addAll(type.validate(value));
		}

		return errors;
	}
}
