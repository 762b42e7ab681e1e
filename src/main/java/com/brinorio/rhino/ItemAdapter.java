/*
 * Wraps a data Item as a sealed script object whose properties read and write the item directly.
 * The constructor enters a Context and defines, in order: hidden methods, a getter/setter pair per
 * attribute, an accessor per belongs-to relationship plus a read-only name_id, and a getter per
 * has-many relationship. It then calls preventExtensions so scripts cannot add properties. Each
 * step skips names already defined, so an earlier kind wins a name clash. Relationship behaviour
 * is chosen on each access from the API version on the scope's journey object.
 */
package com.brinorio.rhino;

import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * Adapter to allow us to manipulate a record in JavaScript
 */
public class ItemAdapter extends StrictSealedObject {
	
	private static final Logger log = Logger.get(ItemAdapter.class.getSimpleName());

	private final BaseFunction save = new StandardFunction("save") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			item.save();
			return null;
		}
	};

	private final BaseFunction reload = new StandardFunction("reload") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			item.reload();
			return null;
		}
	};

	private final BaseFunction toString = new StandardFunction("toString") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return item.getDisplay();
		}
	};

	private final BaseFunction destroy = new StandardFunction("destroy") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			item.delete();
			return null;
		}
	};

	private final BaseFunction setAll = new StandardFunction("setAll") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Non-object or missing arguments are ignored. Keys naming attributes are assigned
			// with put on this object, taking the same path as a script assignment. Keys naming
			// relationships go to setRelationship, and any other key is dropped.
			if (args.length > 0 && args[0] instanceof Scriptable) {
				Scriptable attributes = (Scriptable) args[0];
				for (Object key: attributes.getIds()) {
					if (key instanceof String) {
						String attrName = (String) key;
						Object value = attributes.get(attrName, thisObj);
						if (item.getType().hasAttribute(attrName)) {
							ItemAdapter.this.put(attrName, thisObj, value);
						} else if (item.getType().hasRelationship(attrName)) {
							setRelationship(attrName, value);
						}
					}
				}
			}
			return null;
		}
	};

	private Item item;

	public ItemAdapter(Scriptable scope, Item item) {
		super(scope);
		this.item = item;
		
		// Enter and exit bracket all property definitions, so construction also works from Java
		// code with no script context active.
		Context cx = Context.enter();
		try {
			this.setupMethods(cx);
			this.setupAttributes(cx);
			this.setupBelongsTo(cx);
			this.setupHasMany(cx);
			// Called after every setup step, because once extensions are prevented no new property
			// can be defined.
			super.preventExtensions();
		} finally {
			Context.exit();
		}
	}
	
	private void setupMethods(Context cx) {
		Environment.defineHiddenConstant(cx, this, "save", save);
		Environment.defineHiddenConstant(cx, this, "destroy", destroy);
		Environment.defineHiddenConstant(cx, this, "toString", toString);
		Environment.defineHiddenConstant(cx, this, "set_all", setAll);
		Environment.defineHiddenConstant(cx, this, "setAll", setAll);
		Environment.defineHiddenConstant(cx, this, "reload", reload);
		// toJSON is set to undefined, which JSON.stringify treats as absent, so serialising an
		// item uses its enumerable properties rather than any inherited toJSON.
		Environment.defineHiddenConstant(cx, this, "toJSON", Context.getUndefinedValue());

		// id is a read-only getter; an item whose id is null reads as null.
		Environment.defineProperty(cx, this, "id", new StandardFunction() {
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				UUID id = item.getId();
				return id ==  null ? null : id.toString();
			}
		}, null, false, false);

	}

	private void setupAttributes(Context cx) {
		for (String name : item.getType().getAttributes().keySet()) {
			// The hasProperty check keeps the methods above from being replaced by a same-named
			// attribute, such as an attribute called save.
			if (!ScriptableObject.hasProperty(this, name)) {
				Environment.defineProperty(cx,
                        this,
                        name,
                        new AttributeGetter(name),
                        new AttributeSetter(name),
                        false,
                        true);
			}
		}
	}
	
	private void setupBelongsTo(Context cx) {
		for (String name : item.getType().getRelationships().keySet()) {
			if (!ScriptableObject.hasProperty(this, name)) {
				Environment.defineProperty(cx,
                        this,
                        name,
                        new BelongsToGetter(name),
                        new BelongsToSetter(name),
                        false,
                        false
                );
			}
            // Each belongs-to relationship also gets a read-only name_id property, for example
            // owner_id, returning the related id as a string or null.
            String idName = name + "_id";
            if (!ScriptableObject.hasProperty(this, idName)) {
                Environment.defineProperty(cx,
                        this,
                        idName,
                        new BelongsToIdGetter(name),
                        null,
                        false,
                        false
                );
            }
		}
	}

	private void setupHasMany(Context cx) {
		for (String name : item.getType().getForeignRelationships().keySet()) {
			if (!ScriptableObject.hasProperty(this, name)) {
				Environment.defineProperty(cx,
                        this,
                        name,
                        new HasManyGetter(name),
                        null,
                        false,
                        false
                );
			}
		}
	}

	/**
	 * Null in, null out, so a relationship with no related item reads as null in scripts rather
	 * than as an empty wrapper.
	 */
	public static ItemAdapter from(Scriptable scope, Item item) {
		return item == null ? null : new ItemAdapter(scope, item);
	}

	@Override
	public void delete(int index) {

	}

	@Override
	public String getClassName() {
		return item.getTypeName();
	}

	public Item getItem() {
		return item;
	}

	private class BelongsToGetter extends StandardFunction {
		private String name;
		private BaseFunction accessor;

		private BelongsToGetter(String name) {
			super(ItemAdapter.this.getParentScope());
			this.name = name;
			this.accessor = new BelongsToAccessor(name);
		}

		@Override
        public Object call(Context cx, Scriptable srcScope, Scriptable thisObj, Object[] args) {
			// Checked on every read. From API 2.0 on, item.owner yields a function: call it with
			// no argument to read, or with one to set. Before 2.0 it yields the related item
			// wrapped directly.
			if (JourneyApiAdapter.get(srcScope).useNewRelationships())	{
				return this.accessor;
			} else {
				return from(srcScope, item.getLeft(name));
			}
		}
	}

    private class BelongsToIdGetter extends StandardFunction {
        private String name;

        private BelongsToIdGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            UUID id = item.getLeftId(name);
            return id == null ? null : id.toString();
        }
    }

	private class BelongsToSetter extends StandardFunction {
		private String name;

		private BelongsToSetter(String name) {
			super(ItemAdapter.this.getParentScope());
			this.name = name;
		}

		@Override
		public Object call(Context cx, Scriptable srcScope, Scriptable thisObj, Object[] args) {
			// From API 2.0 on, plain assignment item.owner = x is refused in favour of calling
			// item.owner(x); older APIs accept the assignment.
			if (JourneyApiAdapter.get(srcScope).useNewRelationships())	{
				throw new WrappedException(
						new IllegalArgumentException("Use ." + name + "(value) to set a relationship instead of ." +
							name + " = value"));
			}
			Object value = args[0];
			setRelationship(name, value);
			return null;
		}
	}

    private class BelongsToAccessor extends StandardFunction {
        private String relationshipName;

        private BelongsToAccessor(String relationshipName) {
            super(relationshipName);
            this.relationshipName = relationshipName;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // With no argument the accessor reads the relationship; with one or more arguments it
            // sets the relationship from the first.
            if (args.length == 0) {
                return from(scope, item.getLeft(relationshipName));
            } else {
                Object value = args[0];
                setRelationship(relationshipName, value);
                return null;
            }
        }
    }

	private void setRelationship(String name, Object value) {
		if (value == null) {
			item.setLeft(name, null);
		} else {
			// null clears the link. Any other value must be an ItemAdapter, whose underlying Item
			// is linked, so passing a plain object fails the cast.
			item.setLeft(name, ((ItemAdapter) value).getItem());
		}
	}

    private class HasManyGetter extends StandardFunction {

        private String name;

        private HasManyGetter(String name) {
            super(ItemAdapter.this.getParentScope());
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Related items are fetched as a Query on every read and wrapped for scripts by
            // Environment.wrapQuery.
            Query related = ItemAdapter.this.item.getAllRight(this.name);
            return Environment.wrapQuery(scope, related);
        }
    }

	private class AttributeGetter extends StandardFunction {

		private String name;

		private AttributeGetter(String name) {
			super(ItemAdapter.this.getParentScope());
			this.name = name;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return getAttribute(name);
		}
	}

	private class AttributeSetter extends StandardFunction {

		private String name;

		private AttributeSetter(String name) {
			super(ItemAdapter.this.getParentScope());
			this.name = name;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Object value = args[0];
			// The value is converted to Java using the attribute's declared type. A ScriptError
			// from the item is wrapped so the script sees it as a thrown exception.
			Type type = item.getType().getAttributeType(name);
			Object saveValue = Environment.jsToJava(type, value);
			try {
				item.set(name, saveValue);
			} catch (ScriptError e) {
				throw new WrappedException(e);
			}
			return null;
		}
	}

	private Object getAttribute(String name) {
		Type type = item.getType().getAttributeType(name);
		// A name with no declared attribute type reads as undefined rather than null.
		if (type == null) {
			return Context.getUndefinedValue();
		} else {
			Object value = item.get(name);
			return Environment.javaToJs(this.getParentScope(), type, value);
		}
	}
	
	@Override
	public Object[] getAllIds() {
		Map<String, Variable> attributes = item.getType().getAttributes();
		Map<String, Relationship> relationships = item.getType().getRelationships();
		Map<String, Relationship> foreignRelationships = item.getType().getForeignRelationships();
		List<Object> result = new ArrayList<Object>();
		result.addAll(Arrays.asList("id", "save", "toString", "destroy", "setAll", "toJSON"));
		for (Variable attribute : attributes.values()) {
			result.add(attribute.getName());
		}
		for (String key : relationships.keySet()) {
			result.add(key);
		}
		for (String key : foreignRelationships.keySet()) {
			result.add(key);
		}

		return result.toArray();
	}

	@Override
	public String toString() {
		return item.getDisplay();
	}
}
