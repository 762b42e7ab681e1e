package com.brinorio.rhino;

import java.util.Arrays;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * Native array whose Java toString lists its elements instead of Rhino's default. It belongs to
 * the scope it is made in, so it has the Array methods.
 */
public class JavascriptArray extends NativeArray {

    public JavascriptArray(Scriptable scope, Object[] array) {
        super(array);
        ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array);
        defineProperty("toString", Environment.TOSTRING, 0);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
