/*
 * Expands a text template against an Evaluable by scanning it once from left to right. Escaped
 * braces are copied as single braces. A brace with a closing brace somewhere after it is a
 * placeholder, and expand evaluates that placeholder through Evaluator. Any other character,
 * including a "{" with no "}" after it, is copied unchanged. A null template formats as the empty
 * string.
 */
package com.brinorio;

import com.brinorio.schema.Variable;

/**
 * A text template for titles, labels and messages. "{path}" is replaced by the value at that
 * binding path, "{path:format}" formats it with its type's format (width, decimals, "%G" for
 * elapsed time); "{{" gives "{" and "}}" gives "}".
 */
public class FormatString {
    private final String source;

    public FormatString(String source) {
        this.source = source;
    }

    /**
     * Null for null.
     */
    public static FormatString construct(String source) {
        return source == null ? null : new FormatString(source);
    }

    public String format(Evaluable scope) {
        if (source == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < source.length()) {
            char c = source.charAt(i);
            // The doubled-brace checks come before the placeholder check, so "{{a}}" gives "{a}"
            // rather than expanding a.
            if (c == '{' && source.startsWith("{{", i)) {
                out.append('{');
                i += 2;
            } else if (c == '}' && source.startsWith("}}", i)) {
                out.append('}');
                i += 2;
            } else if (c == '{' && source.indexOf('}', i) > i) {
                // The placeholder ends at the first "}", so a format cannot itself contain "}".
                int end = source.indexOf('}', i);
                out.append(expand(scope, source.substring(i + 1, end)));
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String expand(Evaluable scope, String placeholder) {
        String format = null;
        // Splits at the first colon, so "{total:%.2f}" evaluates "total" with format "%.2f".
        int colon = placeholder.indexOf(':');
        if (colon != -1) {
            format = placeholder.substring(colon + 1);
            placeholder = placeholder.substring(0, colon);
        }
        String expression = placeholder.trim();
        Object value = Evaluator.evaluate(scope, expression);
        Variable variable = scope == null ? null : Evaluator.getVariable(scope.getType(), expression);
        // A path the scope's type knows is rendered by its Variable's type with the format; an
        // unknown path loses the format and uses plain toString.
        if (variable != null) {
            return variable.getType().toString(value, format);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The template itself, unexpanded.
     */
    @Override
    public String toString() {
        return source == null ? "" : source;
    }
}
