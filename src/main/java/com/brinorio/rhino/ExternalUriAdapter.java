/*
 * Builds the script object that scripts use for external URI actions. Its call, sms and uri
 * functions each wrap their first argument in an ExternalUriAction flow. call prefixes the
 * argument with "tel:" and sms prefixes it with "sms:", while uri passes it through unchanged.
 * Each function returns null when no argument is given.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Exposes external URI actions to the script environment.
 */
public class ExternalUriAdapter extends ScriptableObject {

	
	private final BaseFunction uri = new StandardFunction("uri") {
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			return (args.length > 0) ? new ExternalUriAction(scope, args[0].toString()) : null;
		}
	};	

	private final BaseFunction call = new StandardFunction("call") {
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			// For a string argument "123" the action's URI becomes "tel:123".
			return (args.length > 0) ? new ExternalUriAction(scope, "tel:" + args[0].toString()) : null;
		}
	};	
	
	private final BaseFunction sms = new StandardFunction("sms") {
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			return (args.length > 0) ? new ExternalUriAction(scope, "sms:" + args[0].toString()) : null;
		}
	};	
	

	public ExternalUriAdapter(Scriptable scope) {
		super(scope, null);
		
		// EMPTY sets no attributes, so these properties stay writable, enumerable and deletable
		// from scripts.
		super.defineProperty("call", call, EMPTY);
		super.defineProperty("sms", sms, EMPTY);
		super.defineProperty("uri", uri, EMPTY);
		super.defineProperty("toString", Environment.TOSTRING, EMPTY);		
	}

	@Override
	public String toString() {
		return "[External URI Service]";
	}
	
	@Override
	public String getClassName() {
		return "ExternalUriAdapter";
	}
	

	/**
	 * Stores only the built URI for readers of getUri; it inherits its toString from Flow.
	 */
	public static class ExternalUriAction extends Flow {
		private String uri;
		
		public ExternalUriAction(Scriptable scope, String uri) {
			super(scope);
			this.uri = uri;
		}
		
		public String getUri() {
			return uri;
		}

		@Override
		public String getClassName() {
			return "ExternalUri";
		}
	}
	
}
