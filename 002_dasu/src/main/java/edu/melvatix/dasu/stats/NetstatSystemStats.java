/*
 * Snapshot of system-wide connection counters and byte totals. The constructor sets every field to
 * -1 and then, if a most recent bandwidth sample exists, copies its time and byte counts, so -1
 * marks a value not yet known.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.netstat.NetstatBWStats;

public class NetstatSystemStats implements Cloneable {

	public long timeRecorded;
	public int rst, numConnections, passiveOpens, activeOpens, failedConns;
	public long bytesSent, bytesReceived;
	
	public NetstatSystemStats() {
		this.timeRecorded = -1;
		this.rst = -1;
		this.numConnections = -1;
		this.passiveOpens = -1;
		this.activeOpens = -1;
		this.failedConns = -1;
		this.bytesSent = -1;
		this.bytesReceived = -1;
		
		// Use the bandwidth stats from netstatbwstats instance
		if (NetstatBWStats.getInstance().getMostRecent() != null) {
			this.timeRecorded = NetstatBWStats.getInstance().getMostRecent().timeRecorded;
			this.bytesSent = NetstatBWStats.getInstance().getMostRecent().bytesSent;
			this.bytesReceived = NetstatBWStats.getInstance().getMostRecent().bytesReceived;
		}
	}
	
	public NetstatSystemStats clone() {
		// The new instance repeats the bandwidth lookup, but every field is then overwritten with
		// this object's value, so the copy matches the original.
		NetstatSystemStats newNSS = new NetstatSystemStats();
		newNSS.timeRecorded = this.timeRecorded;
		newNSS.rst = this.rst;
		newNSS.numConnections = this.numConnections;
		newNSS.passiveOpens = this.passiveOpens;
		newNSS.activeOpens = this.activeOpens;
		newNSS.failedConns = this.failedConns;
		newNSS.bytesSent = this.bytesSent;
		newNSS.bytesReceived = this.bytesReceived;
		
		return newNSS;
	}
	
	public String toString() {
		// rst is left out; the other values are joined by single spaces.
		return this.timeRecorded + " " + this.numConnections + " "
	+ this.passiveOpens + " " + this.activeOpens + " " + this.failedConns
	+ " " + this.bytesSent + " " + this.bytesReceived;
		
	}
}
