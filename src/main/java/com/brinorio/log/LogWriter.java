package com.brinorio.log;

/**
 * Provides a way of manipulating log messages
 */
public interface LogWriter {

    /**
     * Log the specified message
     *
     * @param componentName The component being logged from
     * @param level The verbosity of the message
     * @param message The message to be logged
     * @param throwable The exception causing this log message might be null
     */
    public void log(String componentName, int level, String message, Throwable throwable);

}
