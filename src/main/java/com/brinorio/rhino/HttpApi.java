/*
 * Gives scripts an HTTP client bound to one endpoint name, which is "default" unless
 * endpoint(name) set it. Every entry point funnels into request. get, head and delete take a path
 * and an optional options object. post and put also need a data argument, and request itself takes
 * a full options object. request builds a fresh config holding the instance's endpoint, copies the
 * recognised keys from the caller's object over it, and wraps the result in a new HttpCall for the
 * script to attach callbacks to.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.WrappedException;

public class HttpApi extends ScriptableObject {

    private final Function requestFn = new StandardFunction("request") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length < 1) {
                throw new IllegalArgumentException("config argument is required");
            }
            // The options object may hold path, endpoint, method, params, data and headers;
            // cloneConfig drops any other key.
            Scriptable config = (Scriptable) args[0];
            return request(config);
        }
    };

    private final Function endpointFn = new StandardFunction("endpoint") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length < 1) {
                throw new WrappedException(new IllegalArgumentException("endpoint name is required"));
            }
            String name = (String) args[0];
            // The new instance shares this object's parent scope, so api.endpoint("files") yields
            // a sibling client bound to "files" rather than a nested one.
            return new HttpApi(HttpApi.this.getParentScope(), name);
        }
    };

    public Scriptable request(Scriptable config) {
        Scriptable realConfig = Environment.newObject(this, "Object");
        // The endpoint is written before cloning, so an endpoint key in the caller's config
        // replaces this instance's name for this one call only.
        realConfig.put("endpoint", realConfig, endpoint);
        cloneConfig(config, realConfig);
        return new HttpCall(getParentScope(), realConfig);
    }

    private String endpoint;

    public HttpApi(Scriptable scope) {
        this(scope, "default");
    }

    public HttpApi(Scriptable scope, String endpoint) {
        super(scope, null);
        this.endpoint = endpoint;
        defineProperty("toString", Environment.TOSTRING, 0);
        defineProperty("request", requestFn, 0);
        defineProperty("endpoint", endpointFn, 0);
        defineProperty("get", new RequestFunction("get", false), 0);
        defineProperty("head", new RequestFunction("head", false), 0);
        defineProperty("delete", new RequestFunction("delete", false), 0);
        defineProperty("post", new RequestFunction("post", true), 0);
        defineProperty("put", new RequestFunction("put", true), 0);
    }

    /**
     * Copies a key only when it is present and not null. Rhino returns a UniqueTag for a missing
     * key, so absent keys never overwrite what the target already holds.
     */
    private static void cloneAttribute(Scriptable from, Scriptable to, String key) {
        Object value = from.get(key, from);
        if (value != null && ! (value instanceof UniqueTag)) {
            to.put(key, to, value);
        }
    }

    private static void cloneConfig(Scriptable config, Scriptable into) {
        cloneAttribute(config, into, "path");
        cloneAttribute(config, into, "endpoint");
        cloneAttribute(config, into, "method");
        cloneAttribute(config, into, "params");
        cloneAttribute(config, into, "data");
        cloneAttribute(config, into, "headers");
    }

    @Override
    public String getClassName() {
        return "HttpApi";
    }

    @Override
    public String toString() {
        return "[http " + endpoint + "]";
    }

    private class RequestFunction extends StandardFunction {

        private String method;
        private boolean hasData;

        private RequestFunction(String method, boolean hasData) {
            super(method);
            this.method = method;
            this.hasData = hasData;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length < 1) {
                throw new WrappedException(new IllegalArgumentException("path argument is required"));
            }
            // post and put need at least a path and data; with hasData the options object moves
            // from the second argument to the third.
            if (hasData && args.length < 2) {
                throw new WrappedException(new IllegalArgumentException("data argument is required for " + method));
            }
            String path = (String) args[0];
            Object data = null;
            Scriptable config = Environment.newObject(scope, "Object");
            if (hasData) {
                data = args[1];
                if (args.length >= 3) {
                    cloneConfig((Scriptable) args[2], config);
                }
            } else {
                if (args.length >= 2) {
                    cloneConfig((Scriptable) args[1], config);
                }
            }
            // method and path are written after cloning, so options {method: "get", path: "/y"}
            // passed to post("/x", d, options) still end as method post, path /x.
            config.put("method", config, method);
            config.put("path", config, path);
            // A Java null data argument leaves any data key copied from the options in place
            // instead of clearing it.
            if (data != null) {
                config.put("data", config, data);
            }
            return request(config);
        }
    }

}
