/*
 * Links an owning object type to a foreign object type under a name and builds the variables that
 * stand for the link. One variable holds the foreign object itself. The other is a read-only
 * string holding its id.
 */
package com.brinorio.schema;

public class Relationship {
	private ObjectType foreignType;
	private ObjectType objectType;
	private String name;
	private String foreignName;
	
	public Relationship(ObjectType objectType, ObjectType foreignType, String name, String foreignName) {
		this.objectType = objectType;
		this.foreignType = foreignType;
		this.name = name;
		this.foreignName = foreignName;
	}
	
	public Variable createBelongsTo() {
		return new Variable(name, foreignType, true, this);
	}
	
	public Variable createBelongsToId() {
		// The id variable is named by appending "_id", so "owner" gives "owner_id". This is the
		// same name that Variable.getIdName derives.
		return new Variable(name + "_id", Primitive.STRING, false, this);
	}

	public String getForeignName() {
		return foreignName;
	}
	
	public ObjectType getForeignType() {
		return foreignType;
	}
	
	public String getName() {
		return name;
	}
	
	public ObjectType getObjectType() {
		return objectType;
	}
	
	public void setForeignName(String foreignName) {
		this.foreignName = foreignName;
	}
}
