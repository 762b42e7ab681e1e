/*
 * Makes a Rhino scriptable object that lets an existing own property be set only if its descriptor
 * allows writing, and rejects every deletion by throwing EvaluatorException. Both put overloads
 * consult isWritable before delegating to ScriptableObject, so a name with no own property is
 * refused, and the object cannot grow after it is built.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class StrictSealedObject extends ScriptableObject {
    protected StrictSealedObject(Scriptable scope) {
        super(scope, null);
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
        if (!isWritable(index)) {
            throw new EvaluatorException("Cannot add property " + index + " to sealed object");
        }
        super.put(index, start, value);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        if (!isWritable(name)) {
            throw new EvaluatorException("Cannot add property " + name + " to sealed object");
        }
        super.put(name, start, value);
    }

    @Override
    public void delete(String name) {
        throw new EvaluatorException("Cannot deleted property " + name + " from sealed object");
    }

    @Override
    public void delete(int index) {
        throw new EvaluatorException("Cannot deleted property from sealed object");
    }

    /**
     * A missing descriptor returns false, so new properties are never added. A data descriptor
     * answers with its writable flag. An accessor descriptor, which has no Boolean writable,
     * counts as writable only when its set entry is a Function. Context.enter is paired with exit
     * in finally so the thread's context count stays balanced even if the descriptor lookup
     * throws.
     */
    private boolean isWritable(Object name) {
        Context cx = Context.enter();
        try {
            ScriptableObject desc = getOwnPropertyDescriptor(cx, name);
            if (desc == null) return false;
            Object writableValue = desc.get("writable", desc);
            boolean result;
            if (writableValue instanceof Boolean) {
                result = (Boolean) writableValue;
            } else {
                Object setter = desc.get("set", desc);
                result = setter instanceof Function;
            }
            return result;
        } finally {
            Context.exit();
        }
    }
}
