package com.brinorio.remote;

import java.io.IOException;

/**
 * An HTTP answer other than the one expected; getCode gives the status.
 */
public class HttpException extends IOException {
    private final int code;

    public HttpException(int code, String message) {
        // The message starts with the status, as in "404 Not Found".
        super(code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
