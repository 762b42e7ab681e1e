/*
 * Holds one prepared HTTP request: the merged config built by HttpApi plus the success and error
 * callbacks a script registers through the chainable success() and error() properties. The getters
 * turn the config into transport values: getPayload encodes data as UTF-8 text or JSON, and
 * getHeaders derives a Content-Type and overlays the script's own headers. When a RemoteService
 * response arrives, responseHandler picks the matching callback and packages the decoded body,
 * status and headers into a FunctionCall, or returns null when no matching callback was
 * registered.
 */
package com.brinorio.rhino;

import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.UniqueTag;

public class HttpCall extends Flow {

    public static final Logger log = Logger.get("HttpCall");

    private final Function successFunction = new StandardFunction("success") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length < 1) {
                throw new IllegalArgumentException("callback is required");
            }
            // Both registration functions return this HttpCall so scripts can chain
            // call.success(f).error(g); calling one again replaces the earlier callback.
            successCallback = (Function) args[0];
            return HttpCall.this;
        }
    };

    private final Function errorFunction = new StandardFunction("error") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length < 1) {
                throw new IllegalArgumentException("callback is required");
            }
            errorCallback = (Function) args[0];
            return HttpCall.this;
        }
    };

    private Scriptable config;
    private Function successCallback;
    private Function errorCallback;

    public HttpCall(Scriptable scope, Scriptable config) {
        super(scope);
        this.config = config;
        put("success", this, successFunction);
        put("error", this, errorFunction);
        // config is stored as a script property by reference, so changes a script makes to it are
        // seen by the getters below.
        put("config", this, config);
    }

    public Function getErrorCallback() {
        return errorCallback;
    }

    public Function getSuccessCallback() {
        return successCallback;
    }

    @Override
    public String getClassName() {
        return "HttpCall";
    }

    public String getEndpoint() {
        return (String) getConfig("endpoint");
    }

    public String getMethod() {
        // The config must hold a String method; it is lowercased, so a method of "POST" reads as
        // "post".
        return ((String) getConfig("method")).toLowerCase();
    }

    public String getPath() {
        return (String) getConfig("path");
    }

    public byte[] getPayload() {
        byte[] bytes;
        try {
            Object data = getConfig("data");
            // Strings are sent as their UTF-8 bytes, and script objects and arrays go through the
            // scope's JSON.stringify first. Any other value, including a missing data key, gives a
            // null payload.
            if (data instanceof String) {
                bytes = ((String)data).getBytes("UTF-8");
            } else if (data instanceof Scriptable) {
                try {
                    // Context.enter nests with any context already active on this thread, and the
                    // exit in finally keeps the enter count balanced.
                    Context cx = Context.enter();
                    bytes = Json.toString(cx, getParentScope(), data).getBytes("UTF-8");
                } finally {
                    Context.exit();
                }
            } else {
                bytes = null;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return bytes;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        Object data = getConfig("data");
        // Content-Type defaults to JSON for script objects and to plain text for other non-null
        // data. Script headers are written afterwards, so a script header spelled exactly
        // Content-Type replaces this default.
        if (data != null) {
            if (data instanceof Scriptable) {
                headers.put("Content-Type", "application/json");
            } else {
                headers.put("Content-Type", "text/plain");
            }
        }
        Scriptable userHeaders = (Scriptable) getConfig("headers");
        if (userHeaders != null) {
            for (Object id : userHeaders.getIds()) {
                // Only string ids are used, so numeric indexes are skipped; each header value is
                // converted with toString.
                if (id instanceof String) {
                    String header = (String) id;
                    headers.put(header, userHeaders.get(header, userHeaders).toString());
                }
            }
        }
        return headers;
    }

    private Object getConfig(String key) {
        Object value = config.get(key, config);
        // Rhino signals a missing key with a UniqueTag; mapping it to null lets callers test for
        // absence with a plain null check.
        if (value instanceof UniqueTag) {
            value = null;
        }
        return value;
    }

    public FunctionCall responseHandler(RemoteService.HttpCallResponse response) {
        Function callback;
        if (response.isSuccess()) {
            callback = getSuccessCallback();
        } else {
            callback = getErrorCallback();
        }
        FunctionCall call;
        if (callback != null) {
            NativeObject headers = new NativeObject();
            for (Map.Entry<String, String> entry : response.getHeaders().entrySet()) {
                headers.put(entry.getKey(), headers, entry.getValue());
            }
            // JSON parsing happens only when Content-Type starts with application/json, so
            // "application/json; charset=utf-8" also matches. Other responses reach the callback
            // as the decoded string, or as null when there is no payload.
            String contentType = response.getHeaders().get("Content-Type");
            String rawData = null;
            if (response.getPayload() != null) {
                try {
                    rawData = new String(response.getPayload(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            log.trace("Received data:\n" + rawData);
            Object body;
            if (contentType != null && contentType.startsWith("application/json")) {
                try {
                    Context cx = Context.enter();
                    body = Json.parse(cx, getParentScope(), rawData);
                } finally {
                    Context.exit();
                }
            } else {
                body = rawData;
            }
            call = new FunctionCall(callback, body, response.getStatus(), headers);
        } else {
            call = null;
        }
        return call;
    }

}
