/*
 * Empty public class in the profilers package; it declares no members.
 */
package edu.melvatix.dasu.profilers;

public class PerProbeProfiler {

}
