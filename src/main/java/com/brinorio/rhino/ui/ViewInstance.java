/*
 * A running copy of a View that holds the values of the view's variables, the Rhino scope its
 * scripts run in, and a list of watched expressions. Setup runs in order: initializeBaseScope
 * creates the scope, initializeViewScope fills it and runs app.js and then the view scripts, and
 * init calls the script's init function. Names and types come from the View, while values live in
 * this object's own map. nextTick re-checks each watch.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ExpressionWatcher;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectReference;
import com.brinorio.data.Query;
import com.brinorio.data.UndefinedTypeException;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DebugInterface;
import com.brinorio.rhino.Environment;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ItemAdapter;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ViewInstanceAdapter;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ViewInstance implements Evaluable {
	
	private static final Logger log = Logger.get("ViewInstance");
	/**
	 * Marks a watched expression that names no view variable, kept apart from a variable whose
	 * value is null; sanitize turns it into null before a watcher sees it.
	 */
	private static final Object UNDEFINED = new Object();
	
	private ApplicationInstance appInstance;
	private View view;
	private Scriptable scope;
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private boolean initialized = false;
	private String tag;
	
	public ViewInstance(ApplicationInstance appInstance, View view) {
		this.appInstance = appInstance;
		this.view = view;
		this.tag = UUID.create().toString();
	}

	public void initializeBaseScope() throws IOException {
		scope = appInstance.createScope();
	}
	
	/**
	 * initializeBaseScope must run first, since every step here writes into or runs in scope.
	 */
	public void initializeViewScope() throws IOException {
		Environment.addViewScopes(scope, view);

		scope.put("view", scope, new ViewInstanceAdapter(scope, this));

		try {
			Context context = appInstance.enterContext();

			// run app.js before the view scripts
			Reader appScript = appInstance.getApplication().getScript("app.js");
			if (appScript != null) {
				context.evaluateReader(scope, appScript, "app.js", 1, null);
			}

			Map<String, String> scripts = view.getScripts();
			for (Map.Entry<String, String> entry : scripts.entrySet()) {
				// Each view script runs in the same scope as app.js, with its file name as the
				// source name.
				context.evaluateString(scope, entry.getValue(), entry.getKey(), 1, null);
			}

		} finally {
			// Exits the Rhino context even when a script throws, so the thread is not left inside
			// it.
			Context.exit();
		}
		
		log.info("Loaded ViewInstance");
	}

	public void init() throws CodeError {
		try {
			Context context = appInstance.enterContext();

			// call the init function
			Object init = scope.get("init", scope);
			if (init != null && init instanceof Function) {
				Function initFunction = (Function)init;
				// init is called with no arguments and no this object.
				initFunction.call(context, scope, null, new Object[] {});
			}
			
			// Set even when the scripts define no init; if init throws, it stays false.
			initialized = true;
		} finally {
			Context.exit();
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	/**
	 * Saves the value of each variable whose type is an ObjectType, skipping null values.
	 */
	public void autoSave() {
		for (String var : getAllVariableNames()) {
			Type type = getType(var);
			Object value = get(var);								
			
			if( type instanceof ObjectType ) {
				// Save all objects
				Item item = (Item) value;
				if( item != null ) {
					item.save();
				}

			}
		}
	}
	
	/*
	 * Refresh all database related values to ensure that they reflect the state of the database
	 */
	public void reloadObjects() {
		for (String var : getAllVariableNames()) {
			Type type = getType(var);
			Object value = get(var);

			if( type instanceof ObjectType ) {
				// reload the persisted objects from the database
				Item item = (Item) value;
				// Only items already persisted are reloaded; unsaved ones keep their local state.
				if( item != null && item.isPersisted() ) {
					try {
						ObjectReference ref = new ObjectReference(item);
						Item loadedItem = appInstance.getStores().getItem(ref);
						// The copy loaded from the store lacks the old item's pending edits, so
						// its attribute and relationship updates are applied again before the
						// swap; if the store finds nothing, the variable keeps the old item.
						if( loadedItem != null ) {
							// Copy over the changes to the new item
							for (Map.Entry<String,Object> entry : item.getAttributeUpdates().entrySet()) {
								try {
									loadedItem.set(entry.getKey(), entry.getValue());
								} catch (ScriptError e) {
									// A failing attribute is logged and skipped, and the rest are
									// still copied.
									log.error(e);
								}
							}
							for (Map.Entry<String,Item> entry : item.getRelationshipUpdates().entrySet()) {
								loadedItem.setLeft(entry.getKey(), entry.getValue());
							}
							// Swap it in
							set(var, loadedItem);
						}
					} catch (UndefinedTypeException e) {
						// The variable is cleared instead of keeping the old item.
						log.error(e);
						// Nullify this item
						set(var, null);
					}
				}
			}
			else if( type instanceof QueryType ) {
				// Update all query results
				Query query = (Query) value;
				if( query != null ) {
					query.invalidate();
				}				
			}
		}
	}
	
	public void loadUser(Item user) {
		// Does nothing before a scope exists; a null user sets the script global "user" to null.
		if( getScope() != null ) {
			ItemAdapter adapter = user == null ? null : new ItemAdapter(getScope(), user);
			getScope().put("user", getScope(), adapter);
		}
	}
	
	public Flow runAction(FunctionCall action) throws EcmaError {
		Context context = Context.enter();
		try {
			Environment.setupContext(context);

			Function function = action.getFunction(scope);
			if (function != null) {
				Object o;
				try {
					// A script may navigate by throwing NavigationException, and its LinkFlow is
					// then handled like a returned value.
					o = function.call(context, scope, null, action.getArgs(scope));
				} catch (LinkFlow.NavigationException e) {
					o = e.getLinkFlow();
				}
				// A String becomes a LinkFlow to that target, e.g. "home" gives new
				// LinkFlow(scope, "home", null); a Flow is returned as it is; anything else, a
				// null result or a missing function gives null.
				if (o != null) {
					if (o instanceof String) {
						return new LinkFlow(scope, (String) o, null);
					} else if (o instanceof Flow) {
						return (Flow) o;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} finally {
			Context.exit();
		}	
	}
	
	public LinkFlow createLinkAction(Link link) {
		return link.createAction(scope, this);
	}

	@Override
	public void set(String variable, Object object) {
		// Stores values only; an unset name reads back as null from get.
		variables.put(variable, object);
	}

	@Override
	public boolean isWritable(String key) {
		return view.isWritable(key);
	}

	@Override
	public Object get(String variable) {
		return variables.get(variable);
	}

	public View getView() {
		return view;
	}

	public Collection<String> getAllVariableNames() {
		return view.getAllVariableNames();
	}

	public String getTitle() {
		return view.getTitle().format(this);
	}

	public Type getType(String variable) {
		return view.getVariableType(variable);
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public Scriptable getScope() {
		return scope;
	}
	
	@Override
	public Type getType() {
		return view;
	}
	
	public String getTag() {
		return tag;
	}
	
	@Override public Object evaluate(String expression) {
		return Evaluator.evaluate(this, expression);
	}
	
	@Override public void evaluate(String expression, Object value) throws ScriptError {
		Evaluator.evaluate(this, expression, value);
	}
	
	private Object sanitize(Object value) {
		return value == UNDEFINED ? null : value;
	}
	
	private class Watch {
		/**
		 * True until the first check, so the watcher always fires once with the starting value.
		 */
		boolean forceTrigger = true;
		final String expression;
		final ExpressionWatcher watcher;
		Object lastValue = null;
		
		private Watch(String expression, ExpressionWatcher watcher) {
			this.expression = expression;
			this.watcher = watcher;
		}
		
		Object currentValue() {
			// Expressions that name no variable of the view read as UNDEFINED rather than being
			// evaluated; read-only ones are evaluated like any other.
			return Evaluator.getVariable(view, expression) == null ? UNDEFINED : evaluate(expression);
		}

		public void check() {
			Object newValue = currentValue();
			// Fires on a change or on the first check. Example: values 5, 5, 6 give calls (5,
			// null), then none, then (6, 5); values are compared with equals, not identity.
			if(
				(lastValue == null ? newValue != null : !lastValue.equals(newValue)) ||
				forceTrigger
			) {
				// Because UNDEFINED is not null, a change from a null value to an unresolvable
				// expression still fires, yet both arguments reach the watcher as null.
				watcher.expressionChanged(sanitize(newValue), sanitize(lastValue));
			}
			// Kept raw, UNDEFINED included, so two unresolvable reads in a row compare equal and
			// stay silent.
			lastValue = newValue;
			forceTrigger = false;
		}
	}
	
	private final DebugInterface debug = new DebugInterface() {};


	private final List<Watch> watches = new ArrayList<Watch>();
	
	public void watch(String expression, ExpressionWatcher watcher) {
		// A new watch is first checked on the next nextTick, and watches are never removed.
		watches.add(new Watch(expression, watcher));
	}
	
	public void nextTick() {
		for (Watch watch : watches) {
			watch.check();
		}
	}

	public ApplicationInstance getApplicationInstance() {
		return appInstance;
	}
}
