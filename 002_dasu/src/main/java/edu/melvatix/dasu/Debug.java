/*
 * Holds process-wide switches read elsewhere in Dasu: a compile-time DEBUG constant, mutable flags
 * for skipping verification, downloads and UI rule updates, and the logging level and log category
 * names.
 */
package edu.melvatix.dasu;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Central location for turning off debug code in Dasu.
 *
 */
public class Debug {

	/** Turns all debug code on or off */
	public static final boolean DEBUG = false;
	public static boolean AME_DEBUG_SKIP_VERIFICATION = false; 
	public static boolean AME_DEBUG_SKIP_DOWNLOAD = false;
	public static boolean RE_DEBUG_SKIP_VERIFICATION = false; 
	public static boolean SKIP_UPDATE_UI_RULES = false;
	public static boolean DEBUG_REPORTING = true;
	
	static {
		AME_DEBUG_SKIP_VERIFICATION = false;
		AME_DEBUG_SKIP_DOWNLOAD = false;
		RE_DEBUG_SKIP_VERIFICATION = false;
		SKIP_UPDATE_UI_RULES = false;
	}
	
	public static Level LOGLEVEL = Level.INFO;
	
	
	/**
	 * Seeded with four tag names; the set is public and mutable, and Main's Logging.debug calls
	 * pass tags such as STOP and WRANGLER.
	 */
	public static HashSet<String> LOGFILTERS = new HashSet<String>(Arrays.asList(new String[]{"START", "STOP", "CONFIG","UPDATER"}));
}
