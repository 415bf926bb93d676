/*
 * Holds the outcome of one NDT test as a fact: the host environment (OS name, architecture and
 * version, Java version, interface), the server requested and the server used, throughput in both
 * directions from the test and from netstat, TCP option and firewall flags, limit percentages,
 * loss and retransmission counters, and failure status. Both constructors set the probe type,
 * create an empty variables map and stamp the current GMT time. Every other value arrives through
 * the public fields or the setters, which store it with no range check. The getters return fields
 * as stored, including the variables map itself.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;

public class FactNdtProbeResult extends FactProbeResult {

  /**
   * Serialized instances written with a different serialVersionUID fail to deserialize, so
   * changing this value breaks reading older stored results.
   */
  private static final long serialVersionUID = 3L;
  public String osName;
  public String osArch;
  public String osVer;
  public String javaVer;
  public String interfaceName;
  public String requestedServer; //Name of the server requested by user to run the NDT test against
  public String server; //Name of the test server selected by donar or user
  /**
   * Both rates start at -1.0 rather than Java's default 0, so a rate that was never set stays
   * distinguishable from a measured 0.
   */
  public double c2sRate = -1.0;
  public double s2cRate = -1.0;
  public double mylink;
  public int mismatch;
  public double avgrtt;
  public int packetSize;
  public int connectionStalledTimes;
  public double connectionIdlePercentage;
  /**
   * Both queuing flags are false until their setters run.
   */
  public boolean c2sPacketQueuing = false;
  public boolean s2cPacketQueuing = false;
  /**
   * This starts at -1, while the three limited percentages below start at 0, so only this one can
   * tell "not set" apart from zero.
   */
  public double s2cThroughputPacketQueueingDetectedPercentage = -1;
  public double connectionReceiverLimitedPercentage = 0;
  public double connectionSenderLimitedPercentage = 0;
  public double connectionNetworkLimitedPercentage = 0;
  /**
   * The RFC and firewall flags, and the uninitialised numbers such as mylink, avgrtt and the
   * buffer limits, take Java defaults (false or 0) until set.
   */
  public boolean RFC2018;
  public boolean RFC896;
  public boolean RFC3168;
  public boolean RFC1323TimeStamping;
  public boolean RFC1323WindowScaling;
  public int serverScalingFactor = 0;
  public int clientScalingFactor = 0;
  public boolean serverBehindFirewall;
  public boolean clientBehindFirewall;
  public double theoreticalNetworkLimit;
  public double serverBuffer;
  public double serverThroughputLimit;
  public double clientBuffer;
  public double clientThroughputLimit;
  public double networkFlowControlThroughputLimit;
  /**
   * Set by the constructors to the moment of construction, not to the end of the test; setTime
   * replaces it.
   */
  public long time;
  /**
   * failed starts false and errorMsg null; the two are set independently, so one can change
   * without the other.
   */
  public boolean failed = false;
  public String errorMsg;
  /**
   * Created empty by both constructors; setVariablesMap swaps in another reference, which may be
   * null.
   */
  public HashMap<String, Double> variablesMap;
  /**
   * The netstat rates and the counters below all start at -1, marking values that no setter has
   * stored yet.
   */
  public double s2cRateNetstat = -1;
  public double c2sRateNetstat = -1;
  public boolean congestion = false;
  public int congestionSignals = -1;
  public int fastRetransmit = -1;
  public int timeouts = -1;
  public double outOfOrderPercentage = -1;
  public int pktsRetrans = -1;
  public int dupAcksIn = -1;
  public int sACKsRcvd = -1;
  public double packetLoss = -1;
  /**
   * Stays false until setServerSelectedThroughDonar runs; it is not derived from requestedServer
   * or server.
   */
  public boolean serverSelectedThroughDonar = false;

  /**
   * The default constructor fixes the probe type to NDT; the second constructor accepts any probe
   * type with the same setup.
   */
  public FactNdtProbeResult() {
    super(ProbeType.valueOf("NDT"));
    this.variablesMap = new HashMap<String, Double>();
    this.time = Util.currentGMTTime();

  }

  /**
   * Constructor
   *
   * @param pt the probe type
   */
  public FactNdtProbeResult(ProbeType pt) {
    // Apart from the type passed to the superclass, this does the same as the default constructor:
    // an empty variables map and the current GMT time.
    super(pt);
    this.variablesMap = new HashMap<String, Double>();
    this.time = Util.currentGMTTime();

  }

  public String getOsName() {
    return osName;
  }

  /**
   * Returns null until setRequestedServer runs, since the field has no initializer.
   */
  public String getRequestedServer(){
    return requestedServer;
  }

  public String getOsArch() {
    return osArch;
  }

  public String getOsVer() {
    return osVer;
  }

  public String getJavaVer() {
    return javaVer;
  }

  /**
   * Can differ from getRequestedServer, because the two fields are set by separate setters.
   */
  public String getServer() {
    return server;
  }

  public double getC2sRate() {
    return c2sRate;
  }

  public double getS2cRate() {
    return s2cRate;
  }

  public double getMylink() {
    return mylink;
  }

  public int getMismatch() {
    return mismatch;
  }

  public double getAvgrtt() {
    return avgrtt;
  }

  public int getPacketSize() {
    return packetSize;
  }

  public int getConnectionStalledTimes() {
    return connectionStalledTimes;
  }

  public double getConnectionIdlePercentage() {
    return connectionIdlePercentage;
  }

  public boolean isC2sPacketQueuing() {
    return c2sPacketQueuing;
  }

  public boolean isS2cPacketQueuing() {
    return s2cPacketQueuing;
  }

  public double getS2cThroughputPacketQueueingDetectedPercentage() {
    return s2cThroughputPacketQueueingDetectedPercentage;
  }

  public double getConnectionReceiverLimitedPercentage() {
    return connectionReceiverLimitedPercentage;
  }

  public double getConnectionSenderLimitedPercentage() {
    return connectionSenderLimitedPercentage;
  }

  public double getConnectionNetworkLimitedPercentage() {
    return connectionNetworkLimitedPercentage;
  }

  public boolean isRFC2018() {
    return RFC2018;
  }

  public boolean isRFC896() {
    return RFC896;
  }

  public boolean isRFC3168() {
    return RFC3168;
  }

  public boolean isRFC1323TimeStamping() {
    return RFC1323TimeStamping;
  }

  public boolean isRFC1323WindowScaling() {
    return RFC1323WindowScaling;
  }

  public int getServerScalingFactor() {
    return serverScalingFactor;
  }

  public int getClientScalingFactor() {
    return clientScalingFactor;
  }

  public boolean isServerBehindFirewall() {
    return serverBehindFirewall;
  }

  public boolean isClientBehindFirewall() {
    return clientBehindFirewall;
  }

  public double getTheoreticalNetworkLimit() {
    return theoreticalNetworkLimit;
  }

  public double getServerBuffer() {
    return serverBuffer;
  }

  public double getServerThroughputLimit() {
    return serverThroughputLimit;
  }

  public double getClientBuffer() {
    return clientBuffer;
  }

  public double getClientThroughputLimit() {
    return clientThroughputLimit;
  }

  public double getNetworkFlowControlThroughputLimit() {
    return networkFlowControlThroughputLimit;
  }

  public long getTime() {
    return time;
  }

  public boolean isFailed() {
    return failed;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public boolean isCongestion() {
    return congestion;
  }

  /**
   * Returns the map itself, so a caller's puts and removes change this fact's data directly.
   */
  public HashMap<String, Double> getVariablesMap() {
    return variablesMap;
  }

  public double getS2cRateNetstat() {
    return s2cRateNetstat;
  }

  public double getC2sRateNetstat() {
    return c2sRateNetstat;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public void setOsArch(String osArch) {
    this.osArch = osArch;
  }

  public void setOsVer(String osVer) {
    this.osVer = osVer;
  }

  public void setJavaVer(String javaVer) {
    this.javaVer = javaVer;
  }

  public void setServer(String server) {
    this.server = server;
  }

  /**
   * The rate is stored unchanged; for example, setC2sRate(-1.0) restores the initial value.
   */
  public void setC2sRate(double rate) {
    this.c2sRate = rate;
  }

  public void setS2cRate(double rate) {
    this.s2cRate = rate;
  }

  public void setMylink(double mylink) {
    this.mylink = mylink;
  }

  public void setMismatch(int mismatch) {
    this.mismatch = mismatch;
  }

  public void setAvgrtt(double avgrtt) {
    this.avgrtt = avgrtt;
  }

  public void setPacketSize(int packetSize) {
    this.packetSize = packetSize;
  }

  public void setConnectionStalledTimes(int connectionStalledTimes) {
    this.connectionStalledTimes = connectionStalledTimes;
  }

  public void setConnectionIdlePercentage(double connectionIdlePercentage) {
    this.connectionIdlePercentage = connectionIdlePercentage;
  }

  /**
   * The parameter name differs from the field, so the assignment needs no this qualifier.
   */
  public void setC2sPacketQueuing(boolean packetQueuing) {
    c2sPacketQueuing = packetQueuing;
  }

  public void setS2cPacketQueuing(boolean packetQueuing) {
    s2cPacketQueuing = packetQueuing;
  }

  public void setS2cThroughputPacketQueueingDetectedPercentage(double throughputPacketQueueingDetectedPercentage) {
    s2cThroughputPacketQueueingDetectedPercentage = throughputPacketQueueingDetectedPercentage;
  }

  public void setConnectionReceiverLimitedPercentage(double connectionReceiverLimitedPercentage) {
    this.connectionReceiverLimitedPercentage = connectionReceiverLimitedPercentage;
  }

  public void setConnectionSenderLimitedPercentage(double connectionSenderLimitedPercentage) {
    this.connectionSenderLimitedPercentage = connectionSenderLimitedPercentage;
  }

  public void setConnectionNetworkLimitedPercentage(double connectionNetworkLimitedPercentage) {
    this.connectionNetworkLimitedPercentage = connectionNetworkLimitedPercentage;
  }

  public void setRFC2018(boolean rfc2018) {
    RFC2018 = rfc2018;
  }

  public void setRFC896(boolean rfc896) {
    RFC896 = rfc896;
  }

  public void setRFC3168(boolean rfc3168) {
    RFC3168 = rfc3168;
  }

  public void setRFC1323TimeStamping(boolean timeStamping) {
    RFC1323TimeStamping = timeStamping;
  }

  public void setRFC1323WindowScaling(boolean windowScaling) {
    RFC1323WindowScaling = windowScaling;
  }

  public void setServerScalingFactor(int serverScalingFactor) {
    this.serverScalingFactor = serverScalingFactor;
  }

  public void setClientScalingFactor(int clientScalingFactor) {
    this.clientScalingFactor = clientScalingFactor;
  }

  public void setServerBehindFirewall(boolean serverBehindFirewall) {
    this.serverBehindFirewall = serverBehindFirewall;
  }

  public void setClientBehindFirewall(boolean clientBehindFirewall) {
    this.clientBehindFirewall = clientBehindFirewall;
  }

  public void setTheoreticalNetworkLimit(double theoreticalNetworkLimit) {
    this.theoreticalNetworkLimit = theoreticalNetworkLimit;
  }

  public void setServerBuffer(double serverBuffer) {
    this.serverBuffer = serverBuffer;
  }

  public void setServerThroughputLimit(double serverThroughputLimit) {
    this.serverThroughputLimit = serverThroughputLimit;
  }

  public void setClientBuffer(double clientBuffer) {
    this.clientBuffer = clientBuffer;
  }

  public void setNetworkFlowControlThroughputLimit(double networkFlowControlThroughputLimit) {
    this.networkFlowControlThroughputLimit = networkFlowControlThroughputLimit;
  }

  public void setClientThroughputLimit(double clientThroughputLimit) {
    this.clientThroughputLimit = clientThroughputLimit;
  }

  /**
   * Overwrites the construction-time stamp taken from Util.currentGMTTime.
   */
  public void setTime(long time) {
    this.time = time;
  }

  /**
   * This only sets the flag; errorMsg must be set separately with setErrorMsg.
   */
  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Replaces the map the constructor created, and the old map is no longer reachable through this
   * fact; passing null makes getVariablesMap return null.
   */
  public void setVariablesMap(HashMap<String, Double> variablesMap) {
    this.variablesMap = variablesMap;
  }

  public void setS2cRateNetstat(double s2c) {
    this.s2cRateNetstat = s2c;
  }

  public void setC2sRateNetstat(double c2s) {
    this.c2sRateNetstat = c2s;
  }

  public void setCongestion(boolean congestion) {
    this.congestion = congestion;
  }

  public int getCongestionSignals() {
    return congestionSignals;
  }

  public int getFastRetransmit() {
    return fastRetransmit;
  }

  public int getTimeouts() {
    return timeouts;
  }

  public void setCongestionSignals(int congestionSignals) {
    this.congestionSignals = congestionSignals;
  }

  public void setFastRetransmit(int fastRetransmit) {
    this.fastRetransmit = fastRetransmit;
  }

  public void setTimeouts(int timeouts) {
    this.timeouts = timeouts;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public void setInterfaceName(String interfaceName) {
    this.interfaceName = interfaceName;
  }

  public double getOutOfOrderPercentage() {
    return outOfOrderPercentage;
  }

  public void setOutOfOrderPercentage(double outOfOrderPercentage) {
    this.outOfOrderPercentage = outOfOrderPercentage;
  }

  public int getPktsRetrans() {
    return pktsRetrans;
  }

  public void setPktsRetrans(int pktsRetrans) {
    this.pktsRetrans = pktsRetrans;
  }

  public int getDupAcksIn() {
    return dupAcksIn;
  }

  public void setDupAcksIn(int dupAcksIn) {
    this.dupAcksIn = dupAcksIn;
  }

  public int getSACKsRcvd() {
    return sACKsRcvd;
  }

  /**
   * Stores ksRcvd in sACKsRcvd unchanged; -1 restores the initial value.
   */
  public void setSACKsRcvd(int ksRcvd) {
    sACKsRcvd = ksRcvd;
  }

  public double getPacketLoss() {
    return packetLoss;
  }

  /**
   * Stored with no range check, so -1 puts back the initial value.
   */
  public void setPacketLoss(double packetLoss) {
    this.packetLoss = packetLoss;
  }
/**
   * Set the name of server requested by GUI to run NDT test against
   *
   * @param  server  server chosen by the user
   */
  public void setRequestedServer(String server){
    // Only requestedServer changes; server and serverSelectedThroughDonar are left as they were.
    requestedServer = server;
  }

  /**
   * Set whether the donar server was selected to run the NDT test. If false, the user has requested a specific server.
   *
   * @param serverSelectedThroughDonar true: server selection through Donar; false:server selection by user
   */
  public void setServerSelectedThroughDonar(boolean serverSelectedThroughDonar){
    this.serverSelectedThroughDonar = serverSelectedThroughDonar;

  }

  /**
   * Get the boolean value to see whether the donar server selected that ran the NDT test.
   *
   * @return boolean value
   */
  public boolean isServerSelectedThroughDonar(){
    // Reports only what setServerSelectedThroughDonar stored, false by default.
    return this.serverSelectedThroughDonar;
  }

}
