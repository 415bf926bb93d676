/*
 * Contract for component-tagged logging at four levels, where debug takes an extra filter name,
 * plus handler registration.
 */
package edu.melvatix.dasu.util.logging;

import java.util.logging.Handler;

public interface Logger {
    public void error(String tag, String message, Object... args);
    public void warn(String tag, String message, Object... args);
    public void info(String tag, String message, Object... args);
    public void debug(String tag, String type, String message, Object... args);
    public void addHandler(Handler handler);
}
