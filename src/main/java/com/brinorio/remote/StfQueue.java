package com.brinorio.remote;

import com.brinorio.Message;

import java.util.Vector;

/**
 * <p>Internal interface for the implementation of a S&F needs to adhere to
 * through its service to gurantee delivery of application initiated requests 
 * to the server.</p>
 */
public interface StfQueue {

    /**
     * <p>Adds a given {@code message} to the queue and returns
     * an id for this message.
     * 
     * @param message the message to enqueue
     * @return the identifier of that message for later reference
     */
    public long enqueue(Message.StfMessage message);
    
    /**
     * <p>Removes a given message identified by its queue {@code id} from
     * the queue.</p>
     * 
     * @param id the queue id
     */
    public void dequeue(long id);
    
    /**
     * <p>Marks a queue message identified by its queue {@code id}
     * to be processed sometime later on.
     * 
     * @param id the queue id
     */
    public void later(long id);
    
    /**
     * Returns a list of all messages that are in the queue in the 
     * order they were added. If there is no messages available, 
     * this will return an empty list.
     * 
     * @return the current list of messages
     */
    Vector<Message.StfMessage> waitingMessages(boolean edit);
}
