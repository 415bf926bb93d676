/*
 * Lists the seven probe kinds a ProbeTask can request.
 */
package edu.melvatix.dasu.measurement;

public enum ProbeType {
	PING, TRACEROUTE, HTTP, NDT, NDT2, SCRAPE, DNS;
}
