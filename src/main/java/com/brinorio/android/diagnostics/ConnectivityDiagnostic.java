/*
 * Diagnoses network reachability in stages and stops at the first stage that fails. The stages are
 * the mobile-data preference, an available active network, a sync call to the remote service that
 * also checks the device clock, and a plain HTTPS GET to a public site. That last GET runs only
 * when the sync call fails with an IOException, and it separates a remote outage from a dead
 * connection. Each outcome maps to one of this class's codes or to the shared SUCCESS (100), and
 * getErrorDescription turns the code and any details into a localized message. Progress is
 * published before the configuration check and before each connection attempt.
 */
package com.brinorio.android.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinorio.Message;
import com.brinorio.TimeFormat;
import com.brinorio.UserError;
import com.brinorio.android.DeviceData;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.RemoteService;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectivityDiagnostic extends Diagnostic {

	public static final Logger log = Logger.get("ConnectivityDiagnostic");

	private static final int MOBILE_DATA_PREFERENCE_DISABLED = 101;
	private static final int NO_NETWORK = 102;
	private static final int NETWORK_DOWN = 104;
	private static final int REMOTE_SYSTEM_ERROR = 105; // Internet OK, but not Embark
	private static final int REMOTE_ERROR = 106; // I.e. maybe this is an application error
	private static final int AUTHENTICATION_FAILED = 107;
	private static final int DATETIME_ERROR = 108;
	private static final int SSL_ERROR = 109;
	/**
	 * run returns this for any exception not matched by a more specific catch; it has no case in
	 * getErrorDescription, so it gets the generic unknown-error string.
	 */
	private static final int UNKNOWN_ERROR = 110;

	public ConnectivityDiagnostic() {
		super("ConnectivityDiagnostic");
	}

	@Override
	public String getErrorDescription(Context context, int code, Object... details) {
		switch (code) {
		// SUCCESS is Diagnostic's 100, the code under which this class is registered.
		case SUCCESS:
			return context.getString(R.string.ok);
		case NO_NETWORK:
			return context.getString(R.string.diagnostics_network_not_available);
		case NETWORK_DOWN:
			return context.getString(R.string.diagnostics_network_down);
		case REMOTE_ERROR:
			return context.getString(R.string.diagnostics_network_embark_error);
		case REMOTE_SYSTEM_ERROR:
			return context.getString(R.string.diagnostics_network_embark_down);
		case AUTHENTICATION_FAILED:
			return context.getString(R.string.diagnostics_network_authentication_failed);
		case DATETIME_ERROR:
			// The details are the device time that run formatted, passed to the string resource as
			// format arguments.
			return context.getString(R.string.diagnostics_network_datetime_error, details);
		case SSL_ERROR:
			return context.getString(R.string.diagnostics_network_ssl_error, details);
		case MOBILE_DATA_PREFERENCE_DISABLED:
			return context.getString(R.string.diagnostics_network_data_disabled);
		default:
			return context.getString(R.string.diagnostics_unknown_error);
		}
	}
	
	@Override
	public DiagnosticsResult run() {
		
		publishProgress(R.string.diagnostics_network_testing_configuration);
		
		ConnectivityManager cm = (ConnectivityManager) 
				getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		// A disabled data preference is reported when no network is active or the active one is
		// mobile; over Wi-Fi the connection is tested as it is.
		if ((netInfo == null || netInfo.getType() == ConnectivityManager.TYPE_MOBILE) && !isMobileDataEnabled(cm)) {
			return new DiagnosticsResult(this, MOBILE_DATA_PREFERENCE_DISABLED);
		}

		if (netInfo == null || !netInfo.isAvailable()) {
			return new DiagnosticsResult(this, NO_NETWORK);
		}

		publishProgress(R.string.diagnostics_network_connecting_to_embark);
		
		try {
			testSync();
			return new DiagnosticsResult(this, SUCCESS);
		} catch (RemoteException e) {
			log.warn("Error on Embark", e);
			return new DiagnosticsResult(this, REMOTE_ERROR, e);
		} catch (SSLException e) {
			log.warn("Error connecting to Embark", e);
			String date = TimeFormat.getFullDate(TimeFormat.now());
			return new DiagnosticsResult(this, SSL_ERROR, e, date);
		} catch (HttpException e) {
			log.warn("Error connecting to Embark", e);
			// testSync also throws 401 when no remote service exists, so a device without one is
			// reported as AUTHENTICATION_FAILED.
			if (e.getCode() == 401) {
				return new DiagnosticsResult(this, AUTHENTICATION_FAILED, e);
			}
			else {
				return new DiagnosticsResult(this, REMOTE_ERROR, e);
			}
		} catch (IOException e) {
			log.warn("Error connecting to Embark", e);
			// Embark is unreachable; check whether the internet itself is reachable
			try {
				publishProgress(R.string.diagnostics_network_connecting_to_internet);
				// If this request succeeds, the internet works but the remote service does not, so
				// REMOTE_SYSTEM_ERROR is returned with the original exception.
				testHttp("https://www.google.com", true);
				return new DiagnosticsResult(this, REMOTE_SYSTEM_ERROR, e);
			} catch (SSLException e2) {
				log.warn("Error connecting to Google", e2);
				return new DiagnosticsResult(this, SSL_ERROR, e2);
			} catch (IOException e2) {
				log.warn("Error connecting to Google", e2);
				return new DiagnosticsResult(this, NETWORK_DOWN, e2);
			} 
		} catch (UserError e) {
			log.warn("DateTime error", e);
			String time = TimeFormat.getFullDateTime(TimeFormat.now());
			return new DiagnosticsResult(this, DATETIME_ERROR, e, time);
		} catch (Exception e) {
			return new DiagnosticsResult(this, UNKNOWN_ERROR, e);
		}
	}

	/**
	 * Reads the mobile data setting by calling a method named getMobileDataEnabled on the
	 * manager's runtime class through reflection. If the lookup or the call throws, it logs the
	 * error and returns true, so the check never blocks the rest of the diagnostic.
	 */
	private static boolean isMobileDataEnabled(ConnectivityManager connMgr) {
		boolean mobileDataEnabled = true;
		try {
			String classname = connMgr.getClass().getName();
			Class<?> c = Class.forName(classname);
			Method m = c.getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			mobileDataEnabled = (Boolean) m.invoke(connMgr);
		} catch (Exception e) {
			log.warn("Failed to get mobile data enabled status", e);
		}
		return mobileDataEnabled;
	}
	
	/**
	 * Sends one GET with a 15 s connect timeout, a 30 s read timeout and the app's user agent. Any
	 * final status other than 200 throws HttpException carrying the code and reason phrase.
	 */
	private void testHttp(String url, boolean allowRedirect) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 15000; // 15s
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000; // 30s
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpRequestBase request = new HttpGet(url);
		request.setHeader("User-Agent", DeviceData.getUserAgent(getContext()));
		HttpResponse response = client.execute(request);
		try {
			int code = response.getStatusLine().getStatusCode();
			if (code != 200 || (allowRedirect && code >= 300 && code < 400)) {
				throw new HttpException(code, response.getStatusLine().getReasonPhrase());
			}
		} finally {
			// Only the status is read, so the client's connection is closed with it.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Compares the expected time with the device clock in whole minutes, truncated before taking
	 * the absolute value. A server 15 min ahead gives 900000 ms, which is 15 min and over 10, so
	 * it is a time error. A 24 h gap gives 1440 min, over 23 × 60 = 1380, so it is a date error. A
	 * gap of 10 min 59 s gives 10 and passes.
	 */
	private void checkTime(long expectedTimeInMillis) throws UserError {
		long now = System.currentTimeMillis();
		long diffMins = Math.abs( (expectedTimeInMillis - now) / 1000 / 60);
		// If the difference between the device time and the server time is > 10 minutes
		if (diffMins > 10) {
			// If the discrepancy is so large that we need to change the date the user should know
			if (diffMins > 23 * 60) {
				throw new UserError("Device date is incorrect, please set the date."); 
			}
			throw new UserError("Device time is incorrect, please set the time."); 
		}
	}
	
	/**
	 * Sends an empty sync request through the remote service and parses the reply, checking the
	 * clock only if the server sent its time. A missing remote service is raised as HTTP 401,
	 * which run maps to AUTHENTICATION_FAILED.
	 */
	private void testSync() throws IOException, UserError {
		Message.SyncRequest.Builder request = Message.SyncRequest.newBuilder();
		RemoteService remote = Env.getRemote(getContext());
		if (remote == null) {
			throw new HttpException(401, "User is not enrolled");
		}
		ByteString response = remote.call(Message.Request.Type.SYNC, request.build());
		Message.SyncResponse sr = Message.SyncResponse.parseFrom(response);
		if (sr.hasServerTime()) {
			// The server time is multiplied by 1000 so it can be compared with
			// System.currentTimeMillis.
			checkTime(sr.getServerTime() * 1000L);
		}
	}

}
