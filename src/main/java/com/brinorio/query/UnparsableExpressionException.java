/*
 * Checked parse error whose message shows the reason, the query text and a caret under the failing
 * position.
 */
package com.brinorio.query;

/**
 * Occurs if a query is invalid.
 */
public class UnparsableExpressionException extends Exception {

    private String baseMessage;
    private int position;

    public UnparsableExpressionException(String expression, int position, String message) {
        super(buildMessage(message, expression, position));
        this.baseMessage = message;
        this.position = position;
    }

    private static String buildMessage(String message, String expression, int position) {
        // Right-aligns "^" in position + 1 columns, e.g. position 4 gives four spaces and then "^"
        // under the fifth character.
        return message + "\n" + expression + "\n" + String.format("%" + (position + 1) + "s", "^");
    }

}
