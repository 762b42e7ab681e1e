package com.brinorio;

import com.brinorio.schema.Type;

/**
 * Something bindings, show-if and hide-if conditions, format strings and query filters are
 * evaluated against: a view's variables, an object or a location.
 */
public interface Evaluable {
    /**
     * Its attributes name the keys that get, set and isWritable take.
     */
    Type getType();

    Object get(String key);

    void set(String key, Object value) throws ScriptError;

    boolean isWritable(String key);

    /**
     * Evaluates a dotted binding path such as "job.customer.name".
     */
    Object evaluate(String expression);

    void evaluate(String expression, Object value) throws ScriptError;
}
