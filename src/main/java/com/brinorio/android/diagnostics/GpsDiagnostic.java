/*
 * Reports whether the GPS location provider is enabled, publishing a progress message first. The
 * result is GPS_SUCCESS (300) or 301, and each maps to its own string.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.location.LocationManager;

import com.brinorio.android.R;

public class GpsDiagnostic extends Diagnostic {

	private static final int SUCCESS = GPS_SUCCESS;
	private static final int ERROR = 301;

	public GpsDiagnostic() {
		super("GpsDiagnostic");
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		switch (code) {
		case SUCCESS:
			return context.getString(R.string.diagnostics_gps_ok);
		case ERROR:
			return context.getString(R.string.diagnostics_gps_disabled);
		default:
			return context.getString(R.string.diagnostics_unknown_error);
		}
	}

	@Override
	public DiagnosticsResult run() {
		
		publishProgress(R.string.diagnostics_gps_testing);
		
		if (isGpsEnabled()) {
			return new DiagnosticsResult(this, SUCCESS);
		}
		else {
			return new DiagnosticsResult(this, ERROR);
		}
	}

	/**
	 * This asks only whether the provider is switched on, not whether a location fix can be
	 * obtained.
	 */
	private boolean isGpsEnabled() {
		LocationManager locMgr = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		return locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
