/*
 * Holds shared string constants: a version label, plus a key and its matching marker value.
 */
package edu.melvatix.dasu;

public final class Const {
	public static final String DASU_VERSION = "5.0";
	public static final String DASU_SUBPROCESS_PROPERTY = "dasusubproc";
	public static final String IN_DASU_SUBPROCESS = "yep";
}
