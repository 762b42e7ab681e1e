/*
 * Wraps an ObjectStore so scripts see one property per object type in its schema, each an
 * ObjectTypeAdapter bound to this store, plus a types array of the type names and toString.
 */
package com.brinorio.rhino;

import com.brinorio.data.ObjectStore;
import com.brinorio.schema.Schema;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * javascript adapter for ObjectStores
 */
public class ObjectStoreAdapter extends ScriptableObject {
	
	private ObjectStore store;
	private Schema schema;
	
	public ObjectStoreAdapter(Scriptable scope, ObjectStore store) {
		super(scope, null);
		this.store = store;
		schema = store.getDefinition();
		// Define one property per object type in the schema
		for (String type : schema.getObjectTypes()) {
			// The property set comes from the schema's types at construction; passing this lets
			// each type adapter reach the store through getStore.
			super.defineProperty(type, new ObjectTypeAdapter(scope, this, schema.getObjectType(type)), 0);
		}
		Scriptable array = new JavascriptArray(scope, schema.getObjectTypes()); 
		super.defineProperty("types", array, 0);
		super.defineProperty("toString", Environment.TOSTRING, 0);
	}
	
	public ObjectStore getStore() {
		return store;
	}
	
	@Override
	public String getClassName() {
		return "Store";
	}
	
	@Override
	public String toString() {
		return "[object Store]";
	}
}
