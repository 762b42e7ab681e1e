package com.brinorio;

import com.brinorio.xml.ParseTracer;

/**
 * An error in the downloaded application: its schema, its views or the way a view is called.
 * The file and line that ParseTracer holds when the error is made are kept and shown with the
 * message.
 */
public class CodeError extends Exception {
    private final String file;
    private final int line;

    public CodeError(String message) {
        this(message, null);
    }

    public CodeError(Throwable cause) {
        // A cause without a message contributes its toString text instead.
        this(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }

    /**
     * File and line are read from ParseTracer here, so create the error while it still points at
     * the failing spot.
     */
    public CodeError(String message, Throwable cause) {
        super(message, cause);
        this.file = ParseTracer.getFile();
        this.line = ParseTracer.getLine();
    }

    @Override
    public String getMessage() {
        // Without a traced file the message is left bare; otherwise it reads "file:line: message".
        return file == null ? super.getMessage() : file + ":" + line + ": " + super.getMessage();
    }
}
