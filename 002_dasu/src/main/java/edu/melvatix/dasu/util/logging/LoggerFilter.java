/*
 * Filters log records by module: with no names registered, or at a level above INFO, every record
 * passes; otherwise the message must contain a registered name.
 */
package edu.melvatix.dasu.util.logging;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LoggerFilter implements Filter {

	private Set<String> moduleNames = new HashSet<String>();

	public LoggerFilter(){

	}

	public LoggerFilter(String moduleName){
		this.moduleNames.add(moduleName);
	}

	public LoggerFilter(String[] moduleNames){
		for (int i=0 ; i< moduleNames.length; i++){
			this.moduleNames.add(moduleNames[i]);
		}
	}

	@Override
	public boolean isLoggable(LogRecord lr) {
        String msg = lr.getMessage(); 
		
        // Apply filters only to messages at info level or below
		if (moduleNames.size() == 0 || lr.getLevel().intValue() > Level.INFO.intValue() ){
			return true;
		}
		
		boolean module = false;
		for (String moduleName : moduleNames){
			module = module || msg.contains(moduleName);			
		}
		
        // Size is nonzero by this point, so the XOR reduces to rejecting records whose message
        // matched no module name.
        if (moduleNames.size() > 0 ^ module) { return false; } 
        return true;    
	}

}
