/*
 * Fails with 501 only when the developer log has unread errors and development mode is on. Outside
 * development mode, unread errors are ignored and LOGS_SUCCESS (500) is reported; no progress
 * message is published.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.DevLog;

public class LogDiagnostic extends Diagnostic {

	private static final int SUCCESS = LOGS_SUCCESS;
	private static final int ERROR = 501;

	public LogDiagnostic() {
		super("LogDiagnostic");
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		switch (code) {
		case SUCCESS:
			return context.getString(R.string.diagnostics_log_ok);
		case ERROR:
			return context.getString(R.string.diagnostics_log_error);
		default:
			return context.getString(R.string.diagnostics_unknown_error);
		}
	}

	@Override
	public DiagnosticsResult run() {
		// The unread-error flag is read before the settings, in either mode.
		boolean unreadErrors = DevLog.getInstance().hasUnreadErrors();
		if (unreadErrors && Env.getSettings(getContext()).isDevelopmentMode()) {
			return new DiagnosticsResult(this, ERROR);
		}
		return new DiagnosticsResult(this, SUCCESS);
	}

}
