package com.brinorio.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a way of logging messages
 */
public class Logger {    
    
    public static final Logger SYSTEM = new Logger("System");    
    
    /**
     * Messages below this level are dropped; the default of 2 keeps info, warn and error but drops
     * debug and trace.
     */
    private static int level = 2;    
    /**
     * Shared by every Logger; all access synchronizes on this list so a writer added during
     * logging is not seen mid-iteration.
     */
    private static final List<LogWriter> writers = new ArrayList<LogWriter>();
        
    private static String lastStatus = null;

    private String component;
    
    /**
     * Applies to all loggers at once, since the threshold is static. The write is not
     * synchronized, so other threads may briefly keep the old value.
     */
    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void addWriter(LogWriter writer) {
        synchronized(writers) {
            writers.add(writer);
        }
    }

    /**
     * Returns a new instance on each call; loggers are not cached or shared per component.
     */
    public static Logger get(String component) {
        return new Logger(component);    
    }    

    private Logger(String componentName) {
        this.component = componentName;
    }

    /**
     * Log the message using the specified exception as evidence of the error
     *
     * @param level The verbosity of the log message
     * @param message The message to be logged
     * @param throwable The exception causing this log message
     */
    public void log(int level, String message, Throwable throwable) {
        if (level >= Logger.level) {
            // Levels of 8 and above (error) trigger a status dump through SYSTEM before the
            // writers run.
            if (level >= 8) {
                SYSTEM.logStatus();
            }
            // Writers are called while the lock is held, so a slow writer blocks every other
            // logging thread, and a writer that logs again on another thread can deadlock.
            synchronized(writers) {
                for(LogWriter writer: writers) {
                    writer.log(component, level, message, throwable);
                }
            }
        }
    }

    /**
     * Log a message at the given log level
     *
     * @param level The verbosity of the message
     * @param message The message to be logged
     */
    public void log(int level, String message) {
        log(level, message, null);
    }

    /**
     * Log an exception that has occurred at the given log level
     *
     * @param level The verbosity of the log message
     * @param throwable The exception to be logged
     */
    public void log(int level, Throwable throwable) {
        // An empty message rather than null is passed, so writers always receive a non-null string
        // here.
        log(level, "", throwable);
    }

    /**
     * Log an error message
     *
     * @param message The message to be logged
     * @param throwable The exception causing this error
     */
    public void error(String message, Throwable throwable) {
        log(8, message, throwable);
    }

    /**
     * Log an error with an exception
     * @param throwable The exception causing this error
     */
    public void error(Exception throwable) {
        log(8, throwable);
    }

    /**
     * Log an error message
     * @param message The message to be logged
     */
    public void error(String message) {
        log(8, message);
    }

    /**
     * Log an information message
     * @param message The message to be logged
     */
    public void info(String message) {
        log(2, message);
    }

    /**
     * Log a debug level message
     * @param message The message to be logged
     */
    public void debug(String message) {
        log(1, message);
    }

    /**
     * Log a trace level message
     * @param message The message to be logged
     */
    public void trace(String message) {
        log(0, message);
    }

    /**
     * Log a warning message
     * @param message The message to be logged
     */
    public void warn(String message) {
        log(4, message);
    }

    /**
     * Log a warning message with an exception
     * @param message The message to be logged
     * @param throwable The exception causing this warning
     */
    public void warn(String message, Exception throwable) {
        log(4, message, throwable);
    }

    /**
     * Log a status message. Status logging is currently disabled, so this does nothing.
     */
    public void logStatus() {
        // The body is empty, so calling this has no effect on any logger.
        if (this != SYSTEM) {
        }
    }
}
