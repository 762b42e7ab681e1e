/*
 * Unchecked exception that can carry an underlying cause but no message.
 */
package com.brinorio.rhino;

public class ParseException extends RuntimeException {

	public ParseException() {
		super();
	}
	
	public ParseException(Throwable cause) {
		super(cause);
	}

}
