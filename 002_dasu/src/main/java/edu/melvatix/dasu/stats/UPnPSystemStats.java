/*
 * Holds one timestamped sample; the constructor stamps the current GMT time, and clone returns a
 * field-by-field copy that, since every field is a primitive, shares nothing with the original.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.dasu.util.Util;

/**
 * One reading of the home gateway's UPnP counters.
 */
public class UPnPSystemStats implements Cloneable {
    /**
     * Counters stay at -1 when the device did not report them.
     */
    public long timeRecorded = 0L;
    public long totalBytesSent = -1L;
    public long totalBytesReceived = -1L;
    public long numberOfActiveConnections = -1L;
    public long totalPacketsSent = -1L;
    public long totalPacketsReceived = -1L;
    public long uptime = -1L;

    public UPnPSystemStats() {
      timeRecorded = Util.currentGMTTime();
    }

    @Override
    public UPnPSystemStats clone() {
      try {
        return (UPnPSystemStats) super.clone();
      } catch (CloneNotSupportedException e) {
        // super.clone cannot throw here because the class implements Cloneable, so this branch is
        // treated as impossible.
        throw new AssertionError(e);
      }
    }

    /**
     * Only the time and the two byte counters are printed; packets, connections and uptime are
     * left out.
     */
    public String toString() {
      return (new String("timeRecorded: " + this.timeRecorded + 
          " bytesSent: " + this.totalBytesSent + 
          " bytesReceived: " + this.totalBytesReceived) + "\n");
    }
}
