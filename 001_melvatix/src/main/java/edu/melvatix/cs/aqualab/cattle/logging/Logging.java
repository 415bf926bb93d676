package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Static entry point for Cattle's logging. Until an application sets its own logger with
 * <code>setLogger</code>, errors and warnings go to standard error and debug messages are dropped.
 */
public class Logging {

    private static final String COMPONENT = "Cattle";

    private static volatile Logger sLogger = new Logger() {
        public void error(String component, String message, Object... args) {
            System.err.println(component + " ERROR: " + String.format(message, args));
        }

        public void warn(String component, String message, Object... args) {
            System.err.println(component + " WARN: " + String.format(message, args));
        }

        public void debug(String component, String message, Object... args) {
        }
    };

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void error(String message, Object... args) {
        sLogger.error(COMPONENT, message, args);
    }

    public static void warn(String message, Object... args) {
        sLogger.warn(COMPONENT, message, args);
    }

    public static void debug(String message, Object... args) {
        sLogger.debug(COMPONENT, message, args);
    }
}
