/*
 * Converts between script values and JSON text: toString runs the scope's own JSON.stringify, and
 * parse uses Rhino's JsonParser and rethrows its errors as ParseException.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.json.JsonParser;

public class Json {

    public static String toString(Context cx, Scriptable scope, Object value) {
        Scriptable JSON = (Scriptable) scope.get("JSON", scope);
        Function stringify = (Function) JSON.get("stringify", JSON);
        Object json = stringify.call(cx, scope, JSON, new Object[] { value });
        // stringify returns undefined for values such as undefined or a function, which this
        // method reports as null.
        return json instanceof String ? (String) json : null;
    }

    public static Object parse(Context cx, Scriptable scope, String json) throws ParseException {
        try {
            return new JsonParser(cx, scope).parseValue(json);
        } catch (JsonParser.ParseException e) {
            throw new ParseException(e);
        }
    }
}
