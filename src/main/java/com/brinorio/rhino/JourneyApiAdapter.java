/*
 * A script-visible journey object records which API version a script targets, so other adapters
 * can switch behaviour by version. get looks it up on the top-level scope. If none is found, get
 * falls back to a fresh adapter without an application, which reports version 1.0.
 */
package com.brinorio.rhino;

import com.brinorio.Version;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JourneyApiAdapter extends ScriptableObject {

    private final BaseFunction useApi = new StandardFunction("useApi") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length > 0) {
                // useApi("2.0") selects a version at run time; useApi() with no argument clears
                // it, so getApiVersion falls back to 1.0.
                apiVersion = (String) args[0];
            } else {
                apiVersion = null;
            }
            return null;
        }
    };

    private String apiVersion;

    public JourneyApiAdapter(Scriptable scope, Application application) {
        super(scope, null);
        if (application != null)
            apiVersion = application.getApiVersion();
        super.defineProperty("useApi", useApi, 0);
        super.defineProperty("platform", "Android", 0);
        super.defineProperty("toString", Environment.TOSTRING, 0);
    }

    public String getApiVersion() {
        return apiVersion == null ? "1.0" : apiVersion;
    }

    public static JourneyApiAdapter get(Scriptable scope) {
        Object journey = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(scope), "journey");
        return (journey instanceof JourneyApiAdapter)
                ? (JourneyApiAdapter) journey
                : new JourneyApiAdapter(scope, null);
    }

    public boolean useNewRelationships() {
        // True for version 2.0 and later, which enables callable relationship accessors; the
        // default 1.0 gives false.
        Version relVersion = Version.V2_0;
        Version thisVersion = new Version(getApiVersion());
        return thisVersion.compareTo(relVersion) >= 0;
    }

    public boolean toArrayReturnsArray() {
        // Same comparison, against 3.0.
        Version arrayVersion = Version.V3_0;
        Version thisVersion = new Version(getApiVersion());
        return thisVersion.compareTo(arrayVersion) >= 0;
    }

    @Override
    public String getClassName() {
        return "Journey";
    }

    @Override
    public String toString() {
        return "[Journey API " + getApiVersion() + "]";
    }
}
