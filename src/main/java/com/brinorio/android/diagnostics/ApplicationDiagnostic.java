/*
 * Checks the loaded application and reports 401 when Env returns no application, when the
 * application lists any code errors, or when loading it throws IOException. Otherwise it reports
 * APPLICATION_SUCCESS (400), and getErrorDescription maps these codes back to string resources.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.CodeError;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.rhino.Application;

import java.io.IOException;
import java.util.List;

public class ApplicationDiagnostic extends Diagnostic {

	private static final int SUCCESS = APPLICATION_SUCCESS;
	/**
	 * The remainder after dividing 401 by 100 is 1, so DiagnosticsResult.isOk reports this code as
	 * a failure.
	 */
	private static final int ERROR = 401;

	public ApplicationDiagnostic() {
		super("ApplicationDiagnostic");
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		switch (code) {
		case SUCCESS:
			return context.getString(R.string.diagnostics_application_ok);
		case ERROR:
			return context.getString(R.string.diagnostics_application_error);
		default:
			return context.getString(R.string.diagnostics_unknown_error);
		}
	}

	@Override
	public DiagnosticsResult run() {
		try {
			// A null application is treated the same as an error list that is not empty.
			Application app = Env.getApplication(getContext(), null);
			if (app == null) {
				return new DiagnosticsResult(this, ERROR);
			}
			List<CodeError> allErrors = app.getAllErrors();
			if (allErrors.size() > 0) {
				return new DiagnosticsResult(this, ERROR);
			}
			return new DiagnosticsResult(this, SUCCESS);
		} catch (IOException e) {
			return new DiagnosticsResult(this, ERROR);
		} 
	}

}
