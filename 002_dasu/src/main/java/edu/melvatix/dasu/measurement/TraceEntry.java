package edu.melvatix.dasu.measurement;

import java.io.Serializable;

import edu.melvatix.dasu.util.Jsonizable;

/**
 * One hop of a traceroute: the round-trip times of its three probes in ms (-1 for a probe without
 * reply) and the routers that answered (a star counts as one), numRouters of them.
 */
public class TraceEntry extends Jsonizable implements Serializable {

	private static final long serialVersionUID = 1L;

	public float[] rtt = new float[3];
	public String[] router = new String[6];
	public int numRouters = 0;
}
