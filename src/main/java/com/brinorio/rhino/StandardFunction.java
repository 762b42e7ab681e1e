package com.brinorio.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;

/**
 * A convenience class for creating Javascript functions that should behave
 * correctly and conform to standard implementation idioms.  A function
 * will automatically name itself if a name is passed to its constructor.
 */
public abstract class StandardFunction extends BaseFunction {

	private String name;
	
	/**
	 * Leaves the parent scope unset; the scoped constructors set it.
	 */
	protected StandardFunction(String name) {
		this.name = name;
	}
	
	protected StandardFunction() {
		
	}
	
	protected StandardFunction(Scriptable scope) {
		this(scope, null);
	}
	
	protected StandardFunction(Scriptable scope, String name) {
		super(scope, null);
		this.name = name;
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		// Every function resolves toString to the shared Environment.TOSTRING, shadowing the
		// inherited one.
		return name.equals("toString") ? Environment.TOSTRING : super.get(name, start);
	}
	
	@Override
	public String toString() {
		// With no name given this prints "function null() ...".
		return "function " + name + "() { [native code] }";
	}
}
