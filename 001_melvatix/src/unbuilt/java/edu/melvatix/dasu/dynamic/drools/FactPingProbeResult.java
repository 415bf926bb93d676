package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

/**
 * Fact for one ping. destType defaults to 1; rtt is -1.0 only until the constructor replaces it.
 */
public class FactPingProbeResult extends FactProbeResult {

  private static final long serialVersionUID = 1L;

  public String ip = null;
  public Double rtt = -1.0;
  public int destType = 1;

  public FactPingProbeResult(String ip, Double rtt) {
    super(ProbeType.valueOf("PING"));
    this.ip = ip;
    // rtt is a boxed Double, so a null passed here is stored as is and returned by getRtt.
    this.rtt = rtt;

  }

  /**
   * @return the ip
   */
  public String getIp() {
    return ip;
  }

  /**
   * @return the rtt
   */
  public Double getRtt() {
    return rtt;
  }

  /**
   * @param ip
   *          the ip to set
   */
  public void setIp(String ip) {
    this.ip = ip;
  }

  /**
   * @param rtt
   *          the rtt to set
   */
  public void setRtt(Double rtt) {
    this.rtt = rtt;
  }

  public int getDestType() {
    return destType;
  }

  public void setDestType(int destType) {
    this.destType = destType;
  }

}
