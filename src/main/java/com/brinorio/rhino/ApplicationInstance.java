package com.brinorio.rhino;

import com.brinorio.data.ObjectStoreSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ApplicationInstance {

    protected Application application;
    protected ObjectStoreSet stores;

    /**
     * Create an instance of an application
     * @param application the application being instantiated
     * @param stores the object stores for this application
     */
    public ApplicationInstance(Application application, ObjectStoreSet stores) {
        this.application = application;
        this.stores = stores;
    }

    /**
     * The application being instantiated
     * @return the application
     */
    public Application getApplication() {
        return application;
    }

    /**
     * The object stores for this application
     * @return the object stores
     */
    public ObjectStoreSet getStores() {
        return stores;
    }

    /**
     * Every call enters a Rhino context on the current thread and must be paired with
     * Context.exit().
     */
    public Context enterContext() {
        Context context = Context.enter();
        Environment.setupContext(context);
        return context;
    }

    /**
     * The scope is built inside a context that is exited in finally, so entry and exit stay
     * balanced even if scope setup throws. The returned scope outlives that context.
     */
    public Scriptable createScope() {
        Scriptable scope;
        try {
            Context context = enterContext();
            scope = Environment.createDefaultScope(context);

            // Store scopes are added before application scopes.
            Environment.addStoreScopes(scope, stores);
            Environment.addApplicationScopes(scope, application);
        }
        finally {
            Context.exit();
        }

        return scope;
    }

}
