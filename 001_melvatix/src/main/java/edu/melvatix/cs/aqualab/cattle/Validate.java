/*
 * Checks a report's host, port, project and dataset before a send: hosts by a character pattern,
 * ports by range, and project and dataset names as non-empty ASCII letters and digits.
 */
package edu.melvatix.cs.aqualab.cattle;

import java.util.regex.Pattern;

/**
 * Static basic validation functions for use by the rest of the Cattle code.
 *
 */

public class Validate {
	
	/**
	 * Each repetition is one letter, digit or hyphen plus an optional dot, so "a.b." matches but
	 * ".a" and "a..b" do not.
	 */
	private static final Pattern RE_HOST = Pattern.compile("^([A-Za-z0-9\\-]\\.?)+$");
	private static final Pattern RE_PATH_COMPONENT = Pattern.compile("^[A-Za-z0-9]+$");

	public static boolean validateHost(String host) {
		return RE_HOST.matcher(host).matches();
	}
	
	public static boolean validatePort(int port) {
		// The bound is exclusive at 2^16, so 1 to 65535 pass and 0 or 65536 fail.
		if(port > 0 && port < Math.pow(2, 16)) return true;
		return false;
	}
	
	public static boolean validateProject(String project) {
		return RE_PATH_COMPONENT.matcher(project).matches();
	}
	
	public static boolean validateDataset(String dataset) {
		return validateProject(dataset);
	}
	
}
