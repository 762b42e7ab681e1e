/*
 * Holds one diagnostic outcome: the diagnostic that produced it, its code, an optional exception
 * and format details. The text is built only when getDescription asks the diagnostic to map the
 * code.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

public class DiagnosticsResult {
	
	private Diagnostic diagnostic;
	private int code;
	private Exception exception;
	private Object []details;
	
	/**
	 * A call whose third argument is an Exception binds here; other arguments, such as a formatted
	 * size string, go to the next constructor as details and leave exception null.
	 */
	public DiagnosticsResult(Diagnostic diagnostic, int code, Exception exception, Object... details) {
		this.diagnostic = diagnostic;
		this.code = code;
		this.exception = exception;
		this.details = details;
	}

	public DiagnosticsResult(Diagnostic diagnostic, int code, Object... details) {
		this.diagnostic = diagnostic;
		this.code = code;
		this.details = details;
	}
	
	public int getCode() {
		return code;
	}

	public boolean isOk() {
		// For example, 200 gives 0 and is ok, while 206 gives 6 and GENERIC_ERROR 1 gives 1, so
		// both fail.
		return code % 100 == 0;
	}
	
	public String getDescription(Context context) {
		return diagnostic.getErrorDescription(context, code, details);
	}

}
