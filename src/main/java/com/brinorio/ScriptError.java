package com.brinorio;

/**
 * A value or type error raised when a binding or a script sets a value.
 */
public class ScriptError extends Exception {
    /**
     * Messages name the key or path that could not be set.
     */
    public ScriptError(String message) {
        super(message);
    }
}
