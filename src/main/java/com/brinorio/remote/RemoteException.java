/*
 * Wraps an error returned by the server as an unchecked exception whose message text is always
 * read from that error.
 */
package com.brinorio.remote;

import com.brinorio.Message;

/**
 * Represents an error on the server side.
 */
public class RemoteException extends RuntimeException {
    
    private Message.Error error;

    public RemoteException(Message.Error error) {
        super(error.getText());
        this.error = error;
    }
    
    @Override
    public String getMessage() {
        return error.getText();
    }
    
}
