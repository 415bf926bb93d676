package edu.melvatix.dasu.util.logging;

import edu.melvatix.dasu.Debug;

import java.util.logging.Handler;

/**
 * Static interface to the logging services.
 */
public class Logging  {
	private static Logger sLogger = new ConsoleLogger();
	
	private static String makeTag() {
        // Tag is built from the caller of the public logging method
		StackTraceElement[] stack = null;
		try {
            stack = Thread.currentThread().getStackTrace();
        } catch (SecurityException se) {
            return "??? (SecurityException while accessing stack trace)";
        }

        if (stack.length < 4) {
            return "??? (stack trace was truncated)";
        }

		// Index 0 is getStackTrace, 1 is makeTag, 2 is the public Logging method and 3 is its
		// caller; adding another wrapper layer shifts this.
		StackTraceElement grandparent = stack[3];

		return String.format("(%s:%d) %s()", grandparent.getFileName(),
				grandparent.getLineNumber(), grandparent.getMethodName());
	}

    /**
     * Set the current logger.  Defaults to the console logger if not
     * overridden.
     */
	public static void setLogger(Logger logger) {
		// Handlers already added stay with the previous logger.
		sLogger = logger;
	}

    /**
     * Log an error-level message
     */
	public static void error(String msg, Object... args) { 
		sLogger.error(makeTag(), msg, args); 
	}
	
	/**
	* Log a warn-level message.
	*/
	public static void warn(String msg, Object... args) { 
		sLogger.warn(makeTag(), msg, args); 
	}
	
	/**
     * Log an info-level message.
     */
	public static void info(String msg, Object... args) {
		sLogger.info(makeTag(), msg, args); 
	}
	
	/**
     * Log a debug-level message.  The log message will not be printed
     * unless Debug.DEBUG_REPORTING is true.
     */
	public static void debug(String filter, String msg, Object... args) {
		// Checking here also skips the cost of the stack walk in makeTag when debug reporting is
		// off.
		if (Debug.DEBUG_REPORTING) {
			sLogger.debug(makeTag(), filter, msg, args); 
		}
	}

    /**
     * Associate a new log handler with the current logger.
     */
    public static void addHandler(Handler handler) {
        sLogger.addHandler(handler);
    }
}
