package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Receives Cattle's log messages. Each message is a format pattern with its arguments, tagged
 * with the component that logged it.
 */
public interface Logger {

    public void error(String component, String message, Object... args);

    public void warn(String component, String message, Object... args);

    public void debug(String component, String message, Object... args);
}
