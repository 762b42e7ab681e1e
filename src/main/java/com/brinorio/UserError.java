package com.brinorio;

/**
 * A problem the user must fix, such as a wrong device clock; the message is meant to be shown.
 */
public class UserError extends Exception {
    /**
     * Unlike CodeError, no file or line is added to the message.
     */
    public UserError(String message) {
        super(message);
    }
}
