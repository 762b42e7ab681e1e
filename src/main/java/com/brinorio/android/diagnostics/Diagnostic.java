/*
 * Base service for all diagnostics: each subclass runs as a QueueService, and the result of its
 * run is stored in a shared static map and broadcast with its description. Static helpers start
 * the services by code, and the UI reads the stored progress and results through other static
 * helpers, all guarded by one lock. getBroadcastFilter matches both the progress and the result
 * broadcasts. A diagnostic's identity code is found by looking its class up in the registry, so
 * every subclass must be registered there.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinorio.android.QueueService;
import com.brinorio.log.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class Diagnostic extends QueueService {

	public static final Logger log = Logger.get("Diagnostic");
	
	/**
	 * Keyed by success code, this holds the last result of each diagnostic that has finished at
	 * least once; it is read and written only while holding LOCK.
	 */
	private static Map<Integer, DiagnosticsResult> latestResults = new HashMap<Integer, DiagnosticsResult>();
	/**
	 * Holds the latest progress message of a running diagnostic; publishResult removes the entry.
	 */
	private static Map<Integer, String> currentProgress = new HashMap<Integer, String>();
	private static final Object LOCK = new Object();
	
	private static Map<Integer, Class<? extends Diagnostic>> diagnostics;
	/**
	 * Builds the registry from success code to class on first use; it is synchronized so that
	 * concurrent first calls build it only once.
	 */
	private static synchronized Map<Integer, Class<? extends Diagnostic>> getDiagnostics() {
		if (diagnostics == null) {
			diagnostics =  new HashMap<Integer, Class<? extends Diagnostic>>();
			diagnostics.put(SUCCESS, ConnectivityDiagnostic.class);
			diagnostics.put(STORAGE_SUCCESS, StorageDiagnostic.class);
			diagnostics.put(GPS_SUCCESS, GpsDiagnostic.class);
			diagnostics.put(APPLICATION_SUCCESS, ApplicationDiagnostic.class);
			diagnostics.put(LOGS_SUCCESS, LogDiagnostic.class);
		}
		return diagnostics;
	}
	
	public static IntentFilter getBroadcastFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Diagnostic.DIAGNOSTIC_PROGRESS_INTENT_ACTION);
		filter.addAction(Diagnostic.DIAGNOSTIC_RESULT_INTENT_ACTION);
		return filter;
	}
		
	/**
	 * Each diagnostic owns a block of codes whose success code is a multiple of 100, with its
	 * errors numbered just after it; DiagnosticsResult.isOk depends on this layout.
	 */
	public static final int SUCCESS = 100;
	public static final int STORAGE_SUCCESS = 200;
	public static final int GPS_SUCCESS = 300;
	public static final int APPLICATION_SUCCESS = 400;
	public static final int LOGS_SUCCESS = 500;

	/**
	 * 1 is not a multiple of 100, so a run that throws is reported as failed.
	 */
	private static final int GENERIC_ERROR = 1;

	private static final int STATUS_OK = 0;
	private static final int STATUS_ERROR = 2;
	
	public static final String DIAGNOSTIC_INTENT_EXTRA = "com.brinorio.DIAGNOSTIC";
	private static final String MESSAGE_INTENT_EXTRA = "com.brinorio.MESSAGE";
	private static final String CODE_INTENT_EXTRA = "com.brinorio.CODE";
	
	private static final String DIAGNOSTIC_PROGRESS_INTENT_ACTION = "com.brinorio.DIAGNOSTIC_PROGRESS";
	private static final String DIAGNOSTIC_RESULT_INTENT_ACTION = "com.brinorio.DIAGNOSTIC_RESULT";
	
	protected Diagnostic(String name) {
		super(name);
	}

	public abstract DiagnosticsResult run();

	public abstract String getErrorDescription(Context context, int code, Object... details);

	/**
	 * Finds this class in the registry and returns its key; a subclass that is not registered
	 * throws.
	 */
	public int getCode() {
		for (Map.Entry<Integer, Class<? extends Diagnostic>> diagnostic: getDiagnostics().entrySet()) {
			if (diagnostic.getValue().equals(getClass())) {
				return diagnostic.getKey();
			}
		}
		throw new RuntimeException("Something is wrong");
	}
	
	/**
	 * The message is stored before it is broadcast, so a receiver that then calls getProgress sees
	 * it.
	 */
	protected void publishProgress(int resId) {
		String message = getString(resId);
		synchronized (LOCK) {
			currentProgress.put(getCode(), message);
		}
		Intent broadcast = new Intent();
		broadcast.setAction(DIAGNOSTIC_PROGRESS_INTENT_ACTION);
		broadcast.putExtra(DIAGNOSTIC_INTENT_EXTRA, getCode());
		broadcast.putExtra(MESSAGE_INTENT_EXTRA, message);
		sendBroadcast(broadcast);
	}
	
	protected void publishResult(DiagnosticsResult result) {
		synchronized (LOCK) {
			latestResults.put(getCode(), result);
			currentProgress.remove(getCode());
		}
		Intent broadcast = new Intent();
		broadcast.setAction(DIAGNOSTIC_RESULT_INTENT_ACTION);
		broadcast.putExtra(DIAGNOSTIC_INTENT_EXTRA, getCode());
		broadcast.putExtra(CODE_INTENT_EXTRA, result.getCode());
		// The description is resolved here, with this service as context, so receivers get
		// finished text.
		broadcast.putExtra(MESSAGE_INTENT_EXTRA, result.getDescription(Diagnostic.this));
		sendBroadcast(broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// An exception escaping run is turned into a GENERIC_ERROR result, so a result is still
		// stored and broadcast.
		try {
			DiagnosticsResult result = run();
			publishResult(result);
		} catch (Exception e) {
			log.error("Failed to run diagnostics...", e);
			DiagnosticsResult result = new DiagnosticsResult(this, GENERIC_ERROR, 
					e);
			publishResult(result);
		}
	}

	protected Context getContext() {
		return this;
	}
	
	/**
	 * An unregistered code throws IllegalArgumentException; otherwise the registered service class
	 * is started with EXTRA_ACTION set to 1.
	 */
	public static void refreshDiagnostic(Context context, int diagnostic) {
		Class<?> diagnosticClass = getDiagnostics().get(diagnostic);
		if (diagnosticClass == null) {
			throw new IllegalArgumentException(diagnostic + " is not a valid diagnostic");
		}
		Intent intent = new Intent(context, diagnosticClass);
		intent.putExtra(EXTRA_ACTION, 1);
		context.startService(intent);
	}
	
	/**
	 * This starts at 0, so the first autoRefresh always runs every diagnostic.
	 */
	private static long lastRefresh = 0l;
	
	public static void refreshAll(Context context) {
		refreshDiagnostic(context, Diagnostic.SUCCESS);
		refreshDiagnostic(context, Diagnostic.GPS_SUCCESS);
		refreshDiagnostic(context, Diagnostic.STORAGE_SUCCESS);
		refreshDiagnostic(context, Diagnostic.APPLICATION_SUCCESS);
		refreshDiagnostic(context, Diagnostic.LOGS_SUCCESS);
		lastRefresh = System.currentTimeMillis();
	}
	
	/**
	 * If more than 60 s have passed since refreshAll, all five diagnostics run; otherwise only
	 * application, log and GPS run. For example, a call 30 s after refreshAll starts three
	 * services and leaves connectivity and storage alone.
	 */
	public static void autoRefresh(Context context) {
		if ((System.currentTimeMillis() - lastRefresh) > 60 * 1000) {
			refreshAll(context);
		}
		else {
			refreshDiagnostic(context, Diagnostic.APPLICATION_SUCCESS);
			refreshDiagnostic(context, Diagnostic.LOGS_SUCCESS);
			refreshDiagnostic(context, GPS_SUCCESS);
		}
	}
	
	/**
	 * Returns STATUS_ERROR if any stored result fails isOk; with no stored results yet it returns
	 * STATUS_OK.
	 */
	public static int getStatus() {
		int result = STATUS_OK;
		synchronized (LOCK) {
			for (DiagnosticsResult code: latestResults.values()) {
				if (!code.isOk()) {
					result = STATUS_ERROR;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when that diagnostic has not published progress or has already published its
	 * result.
	 */
	public static String getProgress(int diagnostic) {
		synchronized (LOCK) {
			return currentProgress.get(diagnostic);
		}
	}
	
	public static DiagnosticsResult getLatestResult(int diagnostic) {
		synchronized (LOCK) {
			return latestResults.get(diagnostic);
		}
	}
}
