package com.brinorio.android.impl;

import android.content.Context;

import com.brinorio.Encoding;
import com.brinorio.UUID;
import com.brinorio.android.DeviceData;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An implementation of {@link RemoteService} for Android. HTTP requests
 * will be executed and the response will be returned.
 */
public class AndroidRemoteService extends RemoteService {

	/**
	 * Requests are sent with HTTP basic auth when auth details have been set, and with a fresh
	 * client per call.
	 */
	private static final Logger log = Logger.get("AndroidRemoteService");

	/** The application context */
	private Context context;
	/** The server URL */
	private String baseUrl;
	/** For HTTP basic auth */
	private String authHeader;

	/** False if the current operation has been cancelled */
	private boolean running = true;

	/**
	 * Constructs the remote service implementation.
	 * 
	 * @param context
	 *            for building the user agent
	 * @param baseUrl
	 *            the URL to which the endpoint URL will be appended
	 */
	public AndroidRemoteService(Context context, String baseUrl) {
		this.context = context;
		this.baseUrl = baseUrl;
	}

	/**
	 * The full base URL for requests.
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * The Android application Context.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Sets the enrollment ID and key that will be sent in the HTTP basic auth
	 * header.
	 */
	public void setAuthDetails(UUID enrollmentId, long key) {
		// Credentials take the form "<enrollmentId>:<key>" and are base64 encoded as basic auth
		// requires.
		String authString = enrollmentId.toString() + ":" + key;
		String auth64 = Encoding.base64Encode(authString.getBytes());
		authHeader = "Basic " + auth64;
	}

	/**
	 * Implementation of the standard HTTP call interface. Sends a GET request
	 * if there is no body, otherwise a POST request.
	 * 
	 * @see com.brinorio.remote.RemoteService#callRaw(java.lang.String,
	 *      java.lang.String, byte[])
	 */
	@Override
	protected InputStream callRaw(String endpoint, String contentType, byte[] body) throws IOException {
		// The endpoint is appended to baseUrl without a separator, so one of them must supply the
		// slash.
		String url = getUrl(endpoint);
		String authHeader = getAuthHeader();
		ByteArrayEntity entity = null;
		// A null body makes makeCall send a GET; any body, even an empty array, makes it send a
		// POST.
		if (body != null) {
			entity = new ByteArrayEntity(body);
			entity.setContentType(contentType);
		}
		return makeCall(url, authHeader, entity);
	}

	/**
	 * @see com.brinorio.remote.RemoteService#uploadRaw(java.lang.String,
	 *      java.lang.String, java.io.File)
	 */
	@Override
	protected InputStream uploadRaw(String endpoint, String contentType, File file) throws IOException {
		String url = getUrl(endpoint);
		String authHeader = getAuthHeader();
		// File uploads always carry an entity, so they are always sent as POST.
		return makeCall(url, authHeader, new FileEntity(file, contentType));
	}

	/**
	 * @see com.brinorio.remote.RemoteService#callHttp(java.lang.String,
	 *      java.lang.String, java.lang.String, byte[], java.util.Map)
	 */
	@Override
	public HttpCallResponse callHttp(String endpoint, String method, String urlPath, byte[] body,
			Map<String, String> headers) throws IOException {
		synchronized (this) {
			checkRunning();
		}
		// Ensures the path is joined to endpoint with exactly one slash, e.g. "x" becomes "/x".
		if (!urlPath.startsWith("/")) {
			// must start with a slash
			urlPath = "/" + urlPath;
		}
		// The URL becomes baseUrl + "endpoints/" + endpoint + urlPath.
		String url = getUrl("endpoints");
		url = url + "/" + endpoint + urlPath;

		long start = System.currentTimeMillis();
		HttpClient client = makeClient();
		HttpRequestBase req = null;
		// Method names are matched case-sensitively, so "GET" is rejected.
		if (method.equals("get")) {
			req = new HttpGet(url);
		} else if (method.equals("post")) {
			req = new HttpPost(url);
		} else if (method.equals("put")) {
			req = new HttpPut(url);
		} else if (method.equals("head")) {
			req = new HttpHead(url);
		} else if (method.equals("delete")) {
			req = new HttpDelete(url);
		} else {
			throw new IllegalArgumentException(method + " is not supported");
		}

		// Caller headers go first so that the fixed headers set below overwrite them.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			req.setHeader(header.getKey(), header.getValue());
		}
		// User-Agent and Authorization replace any values given by the caller
		req.setHeader("User-Agent", getUserAgent());
		if (authHeader != null) {
			req.setHeader("Authorization", authHeader);
		}

		// GET, HEAD and DELETE cannot carry an entity, so a body given with them is dropped
		// silently.
		if (body != null && req instanceof HttpEntityEnclosingRequestBase) {
			ByteArrayEntity entity = new ByteArrayEntity(body);
			// The content type comes from the caller's exact "Content-Type" key; a different
			// capitalisation leaves it unset.
			entity.setContentType(headers.get("Content-Type"));
			((HttpEntityEnclosingRequestBase) req).setEntity(entity);
		}

		checkRunning();
		HttpResponse response = client.execute(req);
		try {
			long time = System.currentTimeMillis() - start;
			log.debug("HTTP response in " + time + "ms");
			HttpEntity responseEntity = response.getEntity();
			// HEAD and some other responses carry no body
			byte[] responsePayload = responseEntity == null ? new byte[0]
					: IOUtils.toByteArray(responseEntity.getContent());
			// Case-insensitive keys let callers look up headers regardless of how the server
			// capitalised them. A repeated header keeps only its last value.
			Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (Header header : response.getAllHeaders()) {
				responseHeaders.put(header.getName(), header.getValue());
			}
			// Unlike makeCall, any status code is returned to the caller rather than thrown.
			return new HttpCallResponse(response.getStatusLine().getStatusCode(),
					responsePayload, responseHeaders);
		} finally {
			// The body is read in full, so the call's own client closes its connection.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Gets the full URL of the endpoint.
	 * 
	 * @param endpoint
	 *            to get the URL of
	 * @return the full URL
	 */
	private String getUrl(String endpoint) {
		return baseUrl + endpoint;
	}

	/**
	 * Gets the auth header, if there is one.
	 * 
	 * @return The auth data, as a string to be used in the HTTP basic auth
	 *         header.
	 */
	public String getAuthHeader() {
		return authHeader;
	}

	/**
	 * The user agent sent with every request.
	 */
	public String getUserAgent() {
		return DeviceData.getUserAgent(context);
	}

	/**
	 * Create a new HTTP client
	 * 
	 * @return the client
	 */
	private HttpClient makeClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 15 s to connect and 30 s between packets once connected.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Make an HTTP request with a given body.
	 * 
	 * @param url
	 *            to request
	 * @param authHeader
	 *            for HTTP basic auth
	 * @param body
	 *            of the request entity
	 * @return The response
	 * @throws IOException
	 *             If there is a problem sending the request, the response
	 *             code is not 200, or the current operation has been cancelled.
	 */
	private InputStream makeCall(String url, String authHeader, HttpEntity body) throws IOException, SecurityException {
		synchronized (this) {
			checkRunning();
		}

		// The start time is taken before the try block so the failure log can report elapsed time
		// as well.
		long start = System.currentTimeMillis();
		try {

			HttpClient client = makeClient();

			HttpRequestBase req = null;
			if (body == null) {
				req = new HttpGet(url);
			} else {
				req = new HttpPost(url);
			}
			req.setHeader("User-Agent", getUserAgent());

			if (authHeader != null) {
				req.setHeader("Authorization", authHeader);
			}
			if (body != null) {
				checkRunning();
				((HttpPost) req).setEntity(body);
			}
			checkRunning();
			HttpResponse response = client.execute(req);
			int code = response.getStatusLine().getStatusCode();
			// Only 200 counts as success; other 2xx codes such as 204 also raise HttpException.
			if (code != 200) {
				// Nothing reads this answer, so the call's own client closes its connection.
				client.getConnectionManager().shutdown();
				throw new HttpException(code, response.getStatusLine().getReasonPhrase());
			}
			// The stream is returned open. The caller must read and close it, and the timing below
			// excludes reading the body.
			InputStream in = response.getEntity().getContent();
			long time = System.currentTimeMillis() - start;
			log.debug("HTTP response in " + time + "ms");
			return in;
		} catch (IOException e) {
			long time = System.currentTimeMillis() - start;
			log.warn("HTTP request failed in " + time);
			// The exception is rethrown after logging, so callers still see the original failure,
			// including HttpException.
			throw e;
		}
	}

	/**
	 * Checks whether the current operation has been cancelled.
	 * 
	 * @throws IOException
	 *             if the current operation has been cancelled
	 */
	private void checkRunning() throws IOException {
		if (!running) {
			throw new IOException("Request cancelled");
		}
	}
}
