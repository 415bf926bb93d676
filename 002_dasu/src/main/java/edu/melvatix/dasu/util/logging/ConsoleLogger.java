/*
 * Writes log lines to standard error and to every registered Handler, dropping any level below a
 * shared threshold. The public level methods all go through print, which checks the threshold,
 * builds the line with format and then republishes that line to each handler. The threshold,
 * filter set and handler set are static, so every instance shares them.
 */
package edu.melvatix.dasu.util.logging;

import edu.melvatix.dasu.Debug;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ConsoleLogger implements Logger {
    /**
     * Static, so the constructor's switch to INFO applies to every instance, not just the new one.
     */
    private static Level LOGLEVEL = Debug.LOGLEVEL;
    private static HashSet<String> filters = Debug.LOGFILTERS;

    private static Set<Handler> handlers = new HashSet<Handler>();

    public ConsoleLogger(){
        if (Debug.DEBUG_REPORTING){
            LOGLEVEL = Level.INFO;
        }
    }

    private String format(String component, String message, String level,
            Object... args) {
        String formattedMessage = message;
        // Formatting runs only when arguments are given, so a message containing % and no args is
        // printed as is.
        if (args.length > 0)
            formattedMessage = String.format(message, args);

        String dateStamp = (new Date()).toString();

        return dateStamp +": " + level +": " + formattedMessage + ": "+ component;
    }
    
    public void error(String component, String message, Object... args) {
        print(component, message, Level.SEVERE, args);
    }

    public void warn(String component, String message, Object... args) {
        print(component, message, Level.WARNING, args);
    }

    public void info(String component, String message, Object... args) {
        print(component, message, Level.INFO, args);
    }

    public void debug(String component, String filter, String message,
            Object... args) {

    	// A null filter always passes; a named filter must be in the configured filter set.
    	if (Debug.DEBUG_REPORTING && (filter == null || (filter != null && filters.contains(filter))) ) {
    		if (filter == null )
    			print(component, message, Level.OFF, args);
    		else
    			print(component,filter+":" + message, Level.OFF, args);
    	}
    }

    private void print(String component, String message, Level level,
            Object... args) {

        // Level.OFF has the highest intValue, so debug messages always pass here; for example,
        // INFO (800) is dropped under a WARNING (900) threshold.
        if (level.intValue() < LOGLEVEL.intValue()) { return; }

        String lev = level.equals(Level.OFF) ? "DEBUG" : level.toString();

        System.err.println(format(component,message,lev, args));
        for (Handler handler : handlers) {
        	
            LogRecord record = new LogRecord(Level.ALL, format(component,message,lev, args));            
            handler.setFormatter(new Formatter() {
            	public String format(LogRecord rec) {
            		String separator = System.getProperty("line.separator");
            		return rec.getMessage() + separator;
            	}});
            
            record.setSourceClassName(component);
            
        	handler.publish(record);
        }
    }

    public void addHandler(Handler handler) {
        if (!this.handlers.contains(handler)){
            this.handlers.add(handler);
        }
    }

}
