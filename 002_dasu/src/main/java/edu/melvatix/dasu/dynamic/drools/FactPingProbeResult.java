/*
 * Holds one ping result, an IP address and a round-trip time, tagged ProbeType.PING through the
 * superclass.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

public class FactPingProbeResult extends FactProbeResult {

	private static final long serialVersionUID = 1L;
	
	public String ip = null;
	/**
	 * rtt is a boxed Double, so the constructor and setRtt accept null and getRtt can return it;
	 * destType starts at 1.
	 */
	public Double rtt = -1.0;
	public int destType = 1;

	public FactPingProbeResult(String ip, Double rtt) {
		super(ProbeType.PING);
		this.ip = ip;
		this.rtt = rtt;
	}

	public String getIp() {
		return ip;
	}

	public Double getRtt() {
		return rtt;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setRtt(Double rtt) {
		this.rtt = rtt;
	}

	public int getDestType() {
		return this.destType;
	}
	
	public void setDestType(int t) {
		this.destType = t;
	}
	
}
