package com.brinorio;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

/**
 * Evaluates binding paths: a variable name or a dotted path such as "job.customer.name", walked
 * through nested Evaluables (view variables, objects, relationships, locations).
 */
public class Evaluator {

    private static String[] split(String expression) {
        // "job.customer.name" gives ["job", "customer", "name"]; outer spaces are trimmed, inner
        // ones are kept.
        return expression.trim().split("\\.");
    }

    /**
     * The Evaluable that holds the last segment of the path, or null when the path breaks off.
     */
    private static Evaluable getParent(Evaluable scope, String[] path) {
        Object current = scope;
        // A one-segment path never enters the loop, so its parent is the scope itself.
        for (int i = 0; i < path.length - 1; i++) {
            // A step whose value is not an Evaluable, null included, breaks the path.
            if (!(current instanceof Evaluable)) {
                return null;
            }
            current = ((Evaluable) current).get(path[i]);
        }
        return current instanceof Evaluable ? (Evaluable) current : null;
    }

    /**
     * Null for a null expression, and when a step of the path is null.
     */
    public static Object evaluate(Evaluable scope, String expression) {
        if (expression == null || scope == null) {
            return null;
        }
        String[] path = split(expression);
        Evaluable parent = getParent(scope, path);
        return parent == null ? null : parent.get(path[path.length - 1]);
    }

    /**
     * Type-checks the value against the bound variable, then sets it on the object that holds the
     * last segment.
     */
    public static void evaluate(Evaluable scope, String expression, Object value) throws ScriptError {
        String[] path = split(expression);
        Evaluable parent = getParent(scope, path);
        String key = path[path.length - 1];
        // Every check comes before set, so one that fails leaves the object unchanged.
        if (parent == null) {
            throw new ScriptError("Cannot set " + expression + ": the object holding " + key + " is null");
        }
        Variable variable = parent.getType().getAttribute(key);
        if (variable == null) {
            throw new ScriptError(key + " is not defined");
        }
        if (!parent.isWritable(key)) {
            throw new ScriptError(key + " is read-only");
        }
        // Checked against the declared variable type, not the type of the value it replaces.
        variable.getType().checkType(value);
        parent.set(key, value);
    }

    /**
     * True only when the path resolves now and its last key is writable.
     */
    public static boolean isWritable(Evaluable scope, String expression) {
        if (expression == null || scope == null) {
            return false;
        }
        String[] path = split(expression);
        Evaluable parent = getParent(scope, path);
        return parent != null && parent.isWritable(path[path.length - 1]);
    }

    /**
     * Walks the path through the types alone. Null for a null or unknown path.
     */
    public static Variable getVariable(Type type, String expression) {
        if (expression == null) {
            return null;
        }
        Variable variable = null;
        for (String key : split(expression)) {
            if (type == null) {
                return null;
            }
            // Only types are consulted, so this works even while a value on the path is null.
            variable = type.getAttribute(key);
            if (variable == null) {
                return null;
            }
            type = variable.getType();
        }
        return variable;
    }

    /**
     * The value as its type shows it: choice labels, local dates, an object's display text.
     */
    public static String evaluateAsString(Evaluable scope, String expression) {
        Object value = evaluate(scope, expression);
        Variable variable = scope == null ? null : getVariable(scope.getType(), expression);
        if (variable != null) {
            return variable.getType().toString(value, null);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Null, false, zero and the empty string are false; anything else is true.
     */
    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // So 0.0 and -0.0 are false, while NaN is true.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            return ((String) value).length() > 0;
        }
        return true;
    }
}
