/*
 * Keeps a single process-wide, in-memory list of developer messages, each also written to the
 * Logger as it is added. The instance is created on the first getInstance call; info and error
 * append timestamped Message entries, the list is trimmed once it grows past 100, and readers page
 * it with getMessages, check for unread errors and mark entries read.
 */
package com.brinorio.rhino;

import com.brinorio.log.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A global log for development purposes. This is intended to be seen by the developer only, not the end-user.
 */
public class DevLog {

    private static final Logger log = Logger.get("DevLog");
    /**
     * Shared by every Message.toString; it formats only the time of day, in the default locale.
     */
    private static DateFormat defaultFormat = DateFormat.getTimeInstance();

    public static String getNicerException(Throwable throwable) {
        // Falls back to the exception's simple class name, such as NullPointerException, when it
        // carries no message.
        if (throwable.getMessage() == null) {
            return throwable.getClass().getSimpleName();
        }
        else {
            return throwable.getMessage();
        }
    }

    public static enum Severity {
        INFO,
        WARNING,
        ERROR
    }

    private static DevLog instance = null;

    public static DevLog getInstance() {
        if (instance == null)
            instance = new DevLog();

        return instance;
    }

    private List<Message> messages = new ArrayList<Message>();

    private DevLog() {
    }

    public Message info(String message) {
        log.info(message);
        return addMessage(new Message(message, new Date(), Severity.INFO));
    }

    public Message error(String message, Exception ex) {
        log.error(message, ex);
        return addMessage(new Message(message, new Date(), Severity.ERROR, ex));
    }

    private Message addMessage(Message message) {
        messages.add(message);

        // When the 101st entry is added the list holds 101 items, so it is replaced by the newest
        // 60 (indices 41 to 100), which keeps memory bounded.
        if (messages.size() > 100) {  // Trim off any excess when it gets too large
            List<Message> newMessages = new ArrayList<Message>();
            newMessages.addAll(getMessages(60));
            this.messages = newMessages;
        }

        return message;
    }

    public List<Message> getMessages(int limit) {
        // Returns a copy of the last limit entries in insertion order; a limit at or above the
        // size returns all of them, and zero returns an empty list.
        return new ArrayList<Message>(messages.subList(Math.max(0, messages.size() - limit), messages.size()));
    }

    public void clear() {
        messages.clear();
    }

    public boolean hasUnreadErrors() {
        for (Message message : messages) {
            // Only ERROR entries count; unread INFO entries are ignored.
            if (!message.isRead() && message.getSeverity() == Severity.ERROR) {
                return true;
            }
        }
        return false;
    }

    public void markAllAsRead() {
        for (Message message : messages) {
            message.setRead(true);
        }
    }

    

    public static class Message {

        private boolean read = false;

        private String message;
        private Date timestamp;
        private Severity severity;

        private Throwable error;

        public Message(String message, Date timestamp, Severity severity) {
            this.message = message;
            this.timestamp = timestamp;
            this.severity = severity;
        }

        public Message(String message, Date timestamp, Severity severity, Throwable error) {
            this.message = message;
            this.timestamp = timestamp;
            this.severity = severity;
            this.error = error;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public void read() {
            setRead(true);
        }

        public Severity getSeverity() {
            return severity;
        }

        public String toString() {
            String time = defaultFormat.format(timestamp);
            String line1;
            // With no message, the exception text goes on its own line under the time instead of
            // after a colon.
            if (message == null) {    // Make it look nicer as a log for errors that don't have a message
                line1 = time + "\n" + getNicerException(error);
            }
            else {
                line1 = time + ": " + this.message;

                // A message that has an exception gets the exception text on a second line.
                if (error != null) {
                    line1 += "\n" + getNicerException(error);
                }
            }

            return line1;
        }


    }
}
