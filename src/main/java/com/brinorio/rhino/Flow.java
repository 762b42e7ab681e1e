/*
 * Base for script-visible action objects; each instance gets the shared toString function.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Represents a flow object.
 * 
 */
public abstract class Flow extends ScriptableObject {

	protected Flow(Scriptable scope) {
		super(scope, null);
		defineProperty("toString", Environment.TOSTRING, EMPTY);
	}
	
}
