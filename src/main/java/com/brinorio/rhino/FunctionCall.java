package com.brinorio.rhino;

import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.Query;

import java.util.Date;
import java.util.Set;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Represents a function call and can return its adapted arguments and its function 
 * where the argument objects are adapted to use in a script.
 */
public class FunctionCall {
	
	private String name;
	
	private Object[] args;
	
	private Function function;
	
	public FunctionCall(String name, Object... args) {
		this.name = name;
		this.args = args;		
	}

	public FunctionCall(Function function, Object... args) {
		this.function = function;
		this.args = args;		
	}
	
	/**
	 * Items, Locations, Days, Dates, Queries and Sets become their script values for the given
	 * scope; other arguments are passed through unchanged.
	 */
	public Object[] getArgs(Scriptable scope) {
		Object[] jsArgs = new Object[args.length];
		for (int i = 0; i < jsArgs.length; i++) {
			Object arg = args[i];
			if (arg instanceof Item) {
				arg = new ItemAdapter(scope, (Item)arg);
			} else if (arg instanceof Location) {
				arg = new LocationAdapter(scope, (Location) arg);
			} else if (arg instanceof Day) {
				arg = Environment.dayToJs(scope, (Day) arg);
			} else if (arg instanceof Date) {
				arg = Environment.dateToJs(scope, (Date) arg);
			} else if (arg instanceof Query) {
				arg = Environment.wrapQuery(scope, (Query) arg);
			} else if (arg instanceof Set) {
				arg = new JavascriptArray(scope, ((Set<?>) arg).toArray());
			}
			jsArgs[i] = arg;
		}
		return jsArgs;
	}

	/**
	 * Dotted names such as "a.b.c" are resolved one segment at a time from the scope. Returns null
	 * if any part is missing or is not a function at the end.
	 */
	private Function getFunctionRecursive(Scriptable scope,	String expression) {
		int dot = expression.indexOf('.');
		if (dot >= 0) {
			String head = expression.substring(0, dot);
			String tail = expression.substring(dot + 1);
			Object child = scope.get(head, scope);
			if (child == null || !(child instanceof Scriptable)) return null;
			return getFunctionRecursive((Scriptable) child, tail);
		} else {
			Object f = scope.get(expression, scope);
			return f instanceof Function ? (Function)f : null;
		}
	}

	public Function getFunction(Scriptable scope) {
		// A function given directly takes precedence; otherwise the name is looked up in the scope
		// on each call.
		return (function != null) ? function : getFunctionRecursive(scope, name);
	}
	
}
