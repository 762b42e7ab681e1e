/*
 * Declares the sync operations: incremental and full sync, data upload, and enqueueing typed
 * messages.
 */
package com.brinorio.remote;

import com.brinorio.Message;
import com.google.protobuf.MessageLite;

public interface SyncInterface {

    void incrementalSync();
    void fullSync();
    
    void uploadData();
    
    long enqueue(Message.StfMessage.Type type, MessageLite msg, boolean perform);
    
}
