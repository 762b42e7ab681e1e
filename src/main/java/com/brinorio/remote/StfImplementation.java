package com.brinorio.remote;

import com.brinorio.Message;
import com.brinorio.log.Logger;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>Internal implementation of the S&F service.
 * 
 * @exclude    
 */
public class StfImplementation {

    private static Logger log = Logger.get("StfService");
    private static int counter = 0;
    
    
    /**
     * Enqueues a message in the queue with given type and data message.
     * 
     * 
     * @param queue the S&F queue implementation
     * @param type the message type
     * @param msg the request data message
     * @return the number of the entry in queue
     */
    public static long enqueue(StfQueue queue, Message.StfMessage.Type type, MessageLite msg) {

    	// The payload is stored as bytes inside the envelope; a null msg leaves the message field
    	// unset.
    	Message.StfMessage.Builder message = Message.StfMessage.newBuilder();
    	
    	if (msg!=null)
    		message.setMessage(msg.toByteString());
    	
        message.setType(type.getNumber());
        // The id returned by the queue is what dequeue and later take afterwards.
        return queue.enqueue(message.build());
    }
    
    
    private final StfQueue queue;
    private RemoteService remoteService;

    
    /**
     * Creates a new S&F service with the given queue and remote server service.
     * 
     * @param queue the queue implementation
     * @param remoteService the remote service used to send the messages
     */
    public StfImplementation(StfQueue queue, RemoteService remoteService) {
        this.queue = queue;
        this.remoteService = remoteService;
    }
    
    /**
     * Processes the current queue if possible. This will block for as
     * long as it takes to send the messages and until we get a reply back
     * or receive an error from the service.
     * 
     * @throws RemoteException on all remote errors
     * @throws IOException on all local errors
     */
    public void processQueue() throws IOException, RemoteException {
        // An empty list means nothing to send and no server call is made.
        Vector<Message.StfMessage> messages = queue.waitingMessages(true);
        if (messages.isEmpty()) {
            log.trace("No S&F messages");
            return;
        } 
        Message.Stf.Builder stf = Message.Stf.newBuilder();
        // All waiting messages go in one batch, so they all succeed or all get retried together.
        stf.addAllMessage(messages);
        
        // We first send the list
        try {
        	
            log.trace("Sending S&F messages");
            // Only a reply without an error counts as delivery; any exception leaves every message
            // in the queue.
            remoteService.call(Message.Request.Type.STF, stf.build());
            log.trace("S&F completed");
            // We have reply, so the S&F has been fully processed.
            // Remove messages from queue
            markCompleted(messages);
        } catch (IOException e) {
        	log.warn("S&F failed temporarily", e);
        	// All errors need to postpone the list for later
            markRetry(messages);
            // Rethrow so the caller knows it failed for a temporary reason.
            throw e;
        } catch (RemoteException e) {
        	log.error("S&F failed server side", e);
            // All errors need to postpone the list for later
            markRetry(messages);
            // Since this failed on the server side, we rethrow the error as well.
            throw e;
        } catch (RuntimeException e) {
            log.error("S&F failed for unexpected reason", e);
            // This failed for an unknown reason, so postpone and throw it out.
            markRetry(messages);
            throw e;
        }
    }
    
    /**
     * Removes each delivered message by the id the queue assigned it.
     */
    private void markCompleted(Vector<Message.StfMessage> messages) {
        for (int i=0; i<messages.size(); i++) {
            queue.dequeue(messages.elementAt(i).getId());
        }
    }
    
    /**
     * Keeps the messages queued but marks them for a later attempt.
     */
    private void markRetry(Vector<Message.StfMessage> messages) {
        for (int i=0; i<messages.size(); i++) {
            queue.later(messages.elementAt(i).getId());
        }
    }
    
    @Override
    public String toString() {
        return "S&F Service";
    }
    
}
