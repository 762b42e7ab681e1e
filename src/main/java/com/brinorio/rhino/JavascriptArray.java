package com.brinorio.rhino;

import java.util.Arrays;

import org.mozilla.javascript.NativeArray;

/**
 * Native array whose Java toString lists its elements instead of Rhino's default.
 */
public class JavascriptArray extends NativeArray {

    public JavascriptArray(Object[] array) {
        super(array);
        defineProperty("toString", Environment.TOSTRING, 0);
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
