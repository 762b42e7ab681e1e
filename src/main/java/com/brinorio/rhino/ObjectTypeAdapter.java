/*
 * Gives scripts one object type of a store: where and all build a filtered Query wrapped in a
 * QueryAdapter, first, get and find_one fetch a single item by id string or by filter, and create
 * makes a new Item and can fill it through the item's set_all function. The three functions are
 * fields that read the type and store fields when called, and the constructor sets those fields
 * before exposing the functions.
 */
package com.brinorio.rhino;

import com.brinorio.UUID;
import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;
import com.brinorio.schema.ObjectType;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

public class ObjectTypeAdapter extends ScriptableObject {
	
	/**
	 * all is mapped to this same function, so all(...) with arguments filters too; any failure is
	 * rethrown as a WrappedException so it reaches the script as an error.
	 */
	private final BaseFunction where = new StandardFunction("where") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			try {
				Query query = store.getAll(type.getName());
				BoundExpression filter = Environment.expressionFromArgs(type, args);
				return new QueryAdapter(scope, query.filter(filter));
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
	};
	
	private final BaseFunction first = new StandardFunction("first") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			try {
				ItemAdapter adapter = null;
				// A single string argument is parsed by UUID.from and looked up directly; any
				// other argument shape is treated as a filter, and only one row of the filtered
				// query is fetched.
				if (args.length == 1 && args[0] instanceof String) {
					String id = (String)args[0];
					Item object = store.get(type.getName(), UUID.from(id));
					if (object != null) {
						adapter = new ItemAdapter(scope, object);
					}
				} else {
					BoundExpression filter = Environment.expressionFromArgs(type, args);
					DataSet result = store.getAll(type.getName()).filter(filter).limit(1).execute();
					if (!result.isEmpty()) {
						adapter = new ItemAdapter(scope, result.get(0));
					}
				}
				// Stays null when nothing matches, which the script receives as null.
				return adapter;
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
	};
	
	private final BaseFunction create = new StandardFunction("create") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args){
			Item item = new Item(store, type);
			ItemAdapter adapter = new ItemAdapter(scope, item);
			// Arguments after the first are ignored; the attributes are applied through the item's
			// own set_all, and the cast expects that property to be a BaseFunction.
			if (args.length >= 1) {
				Object attributes = args[0];
				BaseFunction setAll = (BaseFunction)adapter.get("set_all", adapter);
				setAll.call(cx, scope, adapter, new Object[] { attributes });
			}
			return adapter;
		}
	};

	private ObjectType type;
	private ObjectStore store;


	public ObjectTypeAdapter(Scriptable parentScope, ObjectStoreAdapter adapter,
			ObjectType type) {
		super(parentScope, null);
		this.type = type;
		this.store = adapter.getStore();
		
		// where and all share one function, and find_one, get and first share another, so changing
		// a shared function changes every name bound to it.
		super.defineProperty("all", where, 0);
		super.defineProperty("where", where, 0);
		super.defineProperty("create", create, 0);
		super.defineProperty("find_one", first, 0);
		super.defineProperty("get", first, 0);
		super.defineProperty("first", first, 0);
		super.defineProperty("toString", Environment.TOSTRING, 0
				);
	}

	
	@Override
	public String getClassName() {
		return "ObjectType";
	}
	
	@Override
	public String toString() {
		return "[ObjectType " + type.getName() + "]";
	}
}
