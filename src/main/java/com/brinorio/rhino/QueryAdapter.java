/*
 * Exposes a Query to scripts as an array-like, read-only object. Index reads, length and the
 * iteration functions call query.execute when needed, while where, limit, skip and orderBy return
 * new QueryAdapters built from derived queries. Each function is a field that reads the query
 * field when called. Names are resolved by the chain in get, has accepts the same names, and
 * getIds offers a shorter list for enumeration; writes and deletes do nothing.
 */
package com.brinorio.rhino;

import com.brinorio.data.DataSet;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.query.BoundExpression;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * QueryAdapter is an Object implementation for a runtime
 * query object.  This wraps an instance of Query.
 */
public class QueryAdapter extends ScriptableObject {

	/**
	 * Calls query.invalidate and returns null; what invalidation clears is up to Query.
	 */
	private final BaseFunction reload = new StandardFunction("reload") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			reload();
			return null;
		}
	};

	/**
	 * Returns a new adapter around whatever query.filter gives; failures while building the filter
	 * reach the script as a WrappedException.
	 */
	private final BaseFunction where = new StandardFunction("where") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			try {
				BoundExpression filter = Environment.expressionFromArgs(query.getType(), args);
				return new QueryAdapter(scope, query.filter(filter));
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
	};
	
	private final BaseFunction limit = new StandardFunction("limit") {
		@Override
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			// With no argument, returns the query unchanged.
			Scriptable query = QueryAdapter.this;
			if (args.length > 0) {
				// Any Number is truncated by intValue, e.g. limit(2.9) gives a limit of 2; a
				// non-numeric argument throws ClassCastException.
				int limit = ((Number)args[0]).intValue();
				query = new QueryAdapter(scope, QueryAdapter.this.query.limit(limit));
			}
			return query;
		}
	};

	private final BaseFunction skip = new StandardFunction("skip") {
		@Override
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			// Same as limit: no argument returns the query unchanged.
			Scriptable query = QueryAdapter.this;
			if (args.length > 0) {
				// Same truncation as limit, e.g. skip(1.5) skips 1.
				int skip = ((Number)args[0]).intValue();
				query = new QueryAdapter(scope, QueryAdapter.this.query.skip(skip));
			}
			return query;
		}
	};
	
	/**
	 * Calls delete on every item in the query's data set.
	 */
	private final BaseFunction destroyAll = new StandardFunction("destroyAll") {
		@Override
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			// Executes the query once and deletes each returned item in turn; the function returns
			// null.
			DataSet data = getDataSet();
			for (Item item : data) {
				item.delete();
			}
			return null;
		}
	};
	
	/**
	 * Takes a runtime query object and returns a javascript array
	 * containing item objects, if toArrayReturnsArray is enabled;
	 * otherwise returns the object it was called on.
	 */
	private final BaseFunction toArray = new StandardFunction("toArray") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// With the flag off, the call returns thisObj as it is, so the script keeps the
			// array-like query; with it on, e.g. a 3-item data set gives a 3-element array of
			// ItemAdapters, each under this adapter's parent scope rather than the call scope.
			if (JourneyApiAdapter.get(scope).toArrayReturnsArray()) {
				DataSet data = getDataSet();
				Object[] result = new Object[data.size()];
				Scriptable itemScope = QueryAdapter.this.getParentScope();
				for (int i = 0; i < data.size(); i++) {
					result[i] = new ItemAdapter(itemScope, data.get(i));
				}
				thisObj = new JavascriptArray(itemScope, result);
			}
			return thisObj;
		}
	};

	/**
	 * Returns the length of a query as its javascript value.
	 */
	private final BaseFunction count = new StandardFunction("count") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		 	// Uses query.size directly instead of executing into a DataSet the way length does.
		 	return query.size();
		}
	};

	/**
	 * Returns the first element in the query.
	 */
	private final BaseFunction first = new StandardFunction("first") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			try {
				// With arguments, the filter is applied on top of this query; either way, limit(1)
				// means at most one row is fetched.
				Query q = query;
				if (args.length > 0) {
					BoundExpression filter = Environment.expressionFromArgs(query.getType(), args);
					q = QueryAdapter.this.query.filter(filter);
				}
				DataSet result = q.limit(1).execute();
				// Returns null if no matching record exists.
				return result.size() > 0 ? new ItemAdapter(scope, result.get(0)) : null; 
			} catch (Exception e) {
				throw new WrappedException(e);
			}
		}
	};

	/**
	 * If the first argument is a string, the arguments are taken as attribute
	 * names to sort by.  Otherwise the query's default sort is used.
	 */
	private final BaseFunction orderBy = new StandardFunction("orderBy") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			QueryAdapter adapter;
			// Only the first argument's type is checked, then every argument is cast to String, so
			// orderBy("name", 5) throws ClassCastException; orderBy() or a non-string first
			// argument falls back to query.sort() with no attributes.
			if (args.length > 0 && (args[0] instanceof String)) {
				int n = args.length;
				String[] sortAttributes = new String[n];
				for (int i = 0; i < n; i++) {
					sortAttributes[i] = (String)args[i];
				}
				adapter = new QueryAdapter(scope, QueryAdapter.this.query.sort(sortAttributes));
			} else {
				adapter = new QueryAdapter(scope, QueryAdapter.this.query.sort());
			}
			return adapter;
		}
	};
	
	private final BaseFunction forEach = new StandardFunction("forEach") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Rejects the call before executing the query if no function is given. The callback
			// gets each item wrapped in an ItemAdapter with a null this, and its return value is
			// ignored.
			if (args.length < 1 || !(args[0] instanceof BaseFunction)) {
				throw new WrappedException(new IllegalArgumentException("Function expected as an argument"));
			}
			BaseFunction callback = (BaseFunction)args[0];
			DataSet results = getDataSet();
			Scriptable itemScope = QueryAdapter.this.getParentScope();
			for (Item result : results) {
				callback.call(cx, scope, null, new Object[] { new ItemAdapter(itemScope, result) });
			}
			return null;
		}
	};
	
	private Query query;
	
	/**
	 * Construct a script object for a query object.
	 * The QueryAdapter is read-only.
	 */
	public QueryAdapter(Scriptable scope, Query query) {
		super(scope, null);
		this.query = query;
	}
	
	public DataSet getDataSet() {
		return query.execute();
	}
	
	public Query getQuery() {
		return query;
	}

	@Override
	public Object get(int index, Scriptable start) {
		// Calls getDataSet, and so query.execute, on every index read; e.g. index 3 on a 3-item
		// result gives undefined.
		DataSet data = getDataSet();
		return index >= 0 && index < data.size() ? 
			new ItemAdapter(getParentScope(), data.get(index)) :
			Context.getUndefinedValue();
	}
	
	// index access
	@Override
	public boolean has(int index, Scriptable start) {
		// Same bounds as get, so `i in q` holds exactly for 0 up to length minus 1.
		DataSet data = getDataSet();
		return index >= 0 && index < data.size();
	}
	
	@Override
	public void put(int index, Scriptable start, Object value) {
		// Not writeable
	}
	
	@Override
	public void delete(int index) {
		
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		// Several script names map to one function, e.g. order, order_by and orderBy all give
		// orderBy; length is a computed number, not a function.
		return  name.equals("length") ? length() :
			name.equals("reload") ? reload :
			name.equals("where") ? where :
			name.equals("order") ? orderBy :
			(name.equals("order_by") || name.equals("orderBy")) ? orderBy :
			(name.equals("destroy_all") || name.equals("destroyAll")) ? destroyAll :
			(name.equals("fetch") || name.equals("toArray")) ? toArray : 
			name.equals("count") ? count : 
			name.equals("limit") ? limit :
			name.equals("skip") ? skip :
			(name.equals("get") || name.equals("first")) ? first :
			name.equals("forEach") ? forEach : 
			name.equals("toString") ? Environment.TOSTRING : 
			Context.getUndefinedValue();
	}
	
	@Override
	public boolean has(String name, Scriptable start) {
		// Must accept exactly the names get resolves, aliases and length included.
		return name.equals("length") || name.equals("reload") ||
			name.equals("where") || name.equals("order") ||
			name.equals("order_by") || name.equals("orderBy") ||
			name.equals("destroy_all") || name.equals("destroyAll") ||
			name.equals("fetch") || name.equals("toArray") ||
			name.equals("count") || name.equals("limit") ||
			name.equals("skip") || name.equals("get") ||
			name.equals("first") || name.equals("forEach") ||
			name.equals("toString");
	}
	
	@Override
	public void put(String name, Scriptable start, Object value) {
		// Not writeable
	}
	
	@Override
	public void delete(String name) {
		
	}

	@Override
	public Object[] getIds() {
		// Lists one name per function and leaves out length and the alias names, so enumeration
		// shows fewer names than has accepts.
		return new Object[] { "count", "reload", "where", "orderBy", "destroyAll",
				"toArray", "first", "limit", "skip", "forEach", "toString" };
	}
	
	@Override
	public Object[] getAllIds() {
		return getIds();
	}

	public int length() {
		return getDataSet().size();
	}

	public void reload() {
		query.invalidate();
	}
	
	@Override
	public String toString() {
		// A null filter is printed as all.
		return "[Object Query : " + query.getType() + " : " + ((query.getFilter() == null) ? "all" : query.getFilter()) + "]";
	}
	
	@Override
	public String getClassName() {
		return "Query";
	}
}
