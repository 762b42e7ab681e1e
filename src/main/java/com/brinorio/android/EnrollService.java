/*
 * Performs enrollment on a background worker. The URI and force flag from the intent become a
 * register request, the returned credentials are saved, a full sync is started, and the outcome is
 * sent back as an integer through the caller's pending intent. processEnrollmentUri routes on the
 * path, either to direct enrollment or to a debug flow that first asks a server for the real
 * enrollment URL, and turns errors into negative codes instead of letting them propagate. A static
 * busy flag, set when a start command arrives and cleared after an intent is handled, lets the
 * activity tell whether work is still running.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brinorio.Message;
import com.brinorio.Message.RegisterUser;
import com.brinorio.Message.Request;
import com.brinorio.Message.UserCredentials;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.RemoteService;
import com.brinorio.remote.SyncInterface;
import com.google.protobuf.ByteString;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollService extends IntentService {
    private static final Logger log = Logger.get("EmbarkEnrollService");
    /**
     * Written on the main thread in onStartCommand and on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private static volatile boolean busy = false;
    
    public EnrollService() {
        super("EnrollService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block clears busy even if processing throws.
        try {
            Uri uri = intent.getData();
            
            PendingIntent result = (PendingIntent)intent.getParcelableExtra("embark.result_intent");
            boolean force = intent.getBooleanExtra("embark.force", false);
    
            int value = processEnrollmentUri(uri, force);
            
            // Results are always sent with RESULT_OK, and the outcome travels in the
            // embark.result_code extra. Without a pending intent the work still happens, but no
            // one is told the result.
            if (result != null) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("embark.result_code", value);
                try {
                    result.send(this, Activity.RESULT_OK, resultIntent);
                } catch (Exception e1) {
                    // A pending intent that can no longer be sent, for example one already used or
                    // cancelled, is only logged.
                    log.warn("Could not return enrollment result", e1);
                }
            }
        } finally {
            busy = false;
        }
    }

    public static boolean isBusy() {
        return busy;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set as each start command is queued, before the worker picks it up.
        busy = true;
        return super.onStartCommand(intent, flags, startId);
    }

    protected int processEnrollmentUri(Uri uri, boolean force) {
        // Starts as success. 2 means enroll declined because data would be lost, and negative
        // values are errors.
        int value = 1;
        try {
            String path = uri.getPath();
            if (path.equals("/enroll")) {
                boolean success = enroll(uri, force);
                if (!success) {
                    value = 2;
                }
            } else if (path.equals("/debug-enroll")) {
                boolean success = debugEnroll(uri, force);
                if (!success) {
                    value = 2;
                }
            } else {
                // Any other path, or a null path or URI, ends in the generic Exception handler as
                // -1.
                throw new Exception("Unhandled URI: " + uri);
            }
        } catch (RemoteException e) {
        	log.warn("Enrollment failed", e);
        	// Sorted by message text. For example, a message containing not found gives -4, one
        	// containing Already enrolled gives -3, and anything else, including no message, gives
        	// -6.
        	String msg = e.getMessage();
            if (msg == null) {
                value = -6;
            } else if (msg.contains("Already enrolled")) {
                value = -3;
            } else if (msg.contains("not found")) {
                value = -4;
            } else {
                value = -6;
            }
        } catch (NumberFormatException e) {
            // Raised when the enrollment key is not a number, and reported the same way as an
            // unknown enrollment.
            log.warn("Enrollment error", e);
            value = -4;
        } catch (HttpException e) {
            log.warn("Enrollment error", e);
            value = -6;
        } catch (SSLException e) {
            log.warn("Enrollment error", e);
            value = -2;
        } catch (IOException e) {
        	log.warn("Enrollment error", e);
        	value = -5;
        } catch (JSONException e) {
        	log.warn("Enrollment error", e);
        	value = -1;
        } catch (Exception e) {
            log.warn("Enrollment error", e);
            value = -1;
        }
        return value;
    }

    protected boolean debugEnroll(Uri uri, boolean force) throws Exception {
        // Here k and u are the code and server for the debug request, not the values used for the
        // final enrollment.
        String code = uri.getQueryParameter("k");
        String server = uri.getQueryParameter("u");
        
        JSONObject obj = debugEnrollRequest(server, code);
        // A missing field raises JSONException, which the caller turns into -1.
        String enrollmentUrl = obj.getString("enrollment_url");

        boolean success = enroll(Uri.parse(enrollmentUrl), force);
        // Development settings are written only after the inner enrollment succeeds, so a declined
        // or failed enrollment leaves them unchanged.
        if (success) {
            SharedPreferenceSettings settings = Env.getSettings(this);
            String authToken = obj.getString("auth_token");
            
            settings.setDevelopmentServer(server);
            settings.setDevelopmentToken(authToken);
            settings.setDevelopmentMode(true);
        }
        
        return success;
    }

    protected JSONObject debugEnrollRequest(String server, String code) throws IOException, JSONException {
        // The debug server gets the device id, the code and a device description as encoded query
        // parameters of a GET to its /enroll path.
        HttpRequestBase request = new HttpGet(server + "/enroll?device_id=" + Uri.encode(DeviceData.getDeviceId(this)) + "&token=" +
                Uri.encode(code) + "&device_description=" + Uri.encode(DeviceData.getDeviceDescription()));
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = httpclient.execute(request);
        
        try {
            // The body is read before the status check so it can go into the error. Bodies of 100
            // characters or more are left out, keeping only the reason phrase.
            String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                return new JSONObject(result);
            } else {
                if (result.length() < 100) {
                    throw new HttpException(responseCode, response.getStatusLine().getReasonPhrase() + ": " + result);
                } else {
                    throw new HttpException(responseCode, response.getStatusLine().getReasonPhrase());
                }
            }
        } finally {
            // The client is this request's own, so its connection and stream close with it.
            httpclient.getConnectionManager().shutdown();
        }
    }

    protected boolean enroll(Uri uri, boolean force) throws Exception {
		String code = uri.getQueryParameter("k");
		String baseUrl = uri.getQueryParameter("u");
		if (baseUrl == null) {
		    String hostname = uri.getQueryParameter("h");
		    if (hostname != null) {
		        baseUrl = "https://" + hostname + "/mobile/";
		    }
		}
		
		return enroll(baseUrl, code, force);
	}

    protected void saveCredentials(String baseUrl, Message.UserCredentials credentials) {
        // Old enrollment settings and downloaded apps are cleared before the new credentials are
        // stored, so the full sync runs against the new enrollment.
        Env.unenroll(this);
        Env.enroll(this, baseUrl, credentials);
        
        SyncInterface service = Env.getSyncInterface(this);
		service.fullSync();
    }

    protected boolean enroll(String baseUrl, String code, boolean force) throws Exception {
        AndroidRemoteService remote = new AndroidRemoteService(this, baseUrl);
        
        // When the first response carries no password, the method returns false if another
        // account's queued data would be lost, so the user can confirm first. Otherwise it repeats
        // the call with force, which sends preregister false.
        UserCredentials credentials = callEnroll(remote, code, force);
        if (!credentials.hasPassword()) {
            if (Env.willLoseData(this, credentials.getAccountId())) {
                return false;
            }

            credentials = callEnroll(remote, code, true);
        }

        saveCredentials(baseUrl, credentials);
        Diagnostic.refreshAll(this);
        
        return true;
    }

    protected UserCredentials callEnroll(RemoteService remote, String enrollmentKey, boolean force) throws IOException, RemoteException {
        // A non-numeric key throws NumberFormatException before any request is sent.
        long key = Long.parseLong(enrollmentKey);
        RegisterUser.Builder reg = RegisterUser.newBuilder();
        // Without force, the request is marked as a preregistration.
        reg.setPreregister(!force);

        String imei = DeviceData.getIMEI(this);
        String imsi = DeviceData.getIMSI(this);

        reg.setEnrollmentKey(key);
        reg.setManufacturer(Build.BRAND);
        reg.setModel(Build.MODEL);
        // IMEI and IMSI are optional fields and are set only when the device reports them.
        if (imei != null) {
            reg.setImei(imei);
        }
        if (imsi != null) {
            reg.setImsi(imsi);
        }

        String packageName = DeviceData.getPackageName(this);
        reg.setOperatingSystem(RegisterUser.OperatingSystem.ANDROID);
        reg.setPlatform(Build.FINGERPRINT + " " + packageName);
        reg.setDeviceId(DeviceData.getDeviceId(this));

        // A malformed response surfaces from parseFrom as an IOException and becomes -5 in
        // processEnrollmentUri.
        ByteString response = remote.call(Request.Type.REGISTER_USER, reg.build());
        return UserCredentials.parseFrom(response);
    }
}
