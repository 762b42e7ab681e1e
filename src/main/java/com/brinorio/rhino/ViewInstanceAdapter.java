/*
 * Exposes one ViewInstance's variables to scripts as a JavaScript object. Reads and writes go
 * straight through to the view, and each value is converted with the variable's declared Type:
 * Environment.javaToJs on the way out and jsToJava on the way in. A name the view has no type for
 * reads as NOT_FOUND and throws on assignment.
 */
package com.brinorio.rhino;

import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.schema.Type;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ViewInstanceAdapter extends ScriptableObject {
    private ViewInstance view;

    public ViewInstanceAdapter(Scriptable scope, ViewInstance view) {
        super(scope, null);
        this.view = view;
        // Registers every view variable name through defineProperty, using the value currently
        // read through the overridden get.
        for (String name : view.getAllVariableNames()) {
            defineProperty(name, get(name, this), 0);
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        Type type = view.getType(name);
        if (type == null) {
            throw new RuntimeException(name + " is not defined");
        }
        view.set(name, Environment.jsToJava(type, value));
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object o;
        // toString is answered with the shared Environment.TOSTRING value rather than looked up in
        // the view, so string conversion works even though the view declares no such variable.
        if (name.equals("toString")) {
            o = Environment.TOSTRING;
        } else {
            Type type = view.getType(name);
            o = type == null ? NOT_FOUND
                    : Environment.javaToJs(getParentScope(), type, view.get(name));
        }
        return o;
    }

    @Override
    public String getClassName() {
        return "View";
    }

    @Override
    public String toString() {
        return "[View " + view.getView().getPath() + "]";
    }
}
