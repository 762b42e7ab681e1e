/*
 * Code error whose message quotes the name, for example 'x' is undefined.
 */
package com.brinorio.schema;

import com.brinorio.CodeError;

public class UndefinedError extends CodeError {
	public UndefinedError(String name) {
		this(name, "is undefined");
	}
	
	public UndefinedError(String name, String message) {
		super("'" + name + "' " + message);		
	}
}
