/*
 * Holds the outcome of one NDT probe as a mutable record: client platform, requested and reported
 * servers, throughput rates in both directions, TCP connection statistics, limit and buffer
 * estimates, failure state and a map of extra named numeric variables. Both constructors pass a
 * ProbeType to the FactProbeResult superclass, create an empty variables map and stamp the
 * creation time. Values reach the object through public fields or the matching setters and leave
 * through getters. No method here checks or derives a value, so whatever a caller writes is what
 * later readers see.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.HashMap;

/**
 * The probe type handed to the superclass constructor is the only state passed upward; everything
 * else lives in the public fields below.
 */
public class FactNdtProbeResult extends FactProbeResult {

	/**
	 * Version tag for Java serialization; a stream written with a different value will not
	 * deserialize into this class, so it must change together with incompatible field changes.
	 */
	private static final long serialVersionUID = 3L;
	
	/**
	 * Client platform description; all four strings stay null until a caller sets them.
	 */
	public String osName;
	public String osArch;
	public String osVer;
	public String javaVer;
	
	public String interfaceName;
	
	/**
	 * Server the probe asked for, kept apart from server; setRequestedServer writes here and never
	 * touches server.
	 */
	public String requestedServer;
	
	public String server;
	/**
	 * The directional rates start at -1 rather than Java's default 0, so a rate still at -1 was
	 * never assigned unless -1 was written explicitly.
	 */
	public double c2sRate = -1;
	public double s2cRate = -1;
	/**
	 * mylink, mismatch and avgrtt have no initializer and default to 0, so unlike the rates an
	 * unassigned value here reads the same as a measured zero.
	 */
	public double mylink;
	public int mismatch;
	public double avgrtt;

	public int packetSize;
	public int connectionStalledTimes;
	public double connectionIdlePercentage;
	
	/**
	 * Queuing flags default to false; the matching percentage starts at -1 so an unset value stays
	 * distinct from 0.
	 */
	public boolean c2sPacketQueuing = false;
	public boolean s2cPacketQueuing = false;
	public double s2cThroughputPacketQueueingDetectedPercentage = -1;
	
	/**
	 * The receiver-, sender- and network-limited shares start at 0, not -1, so an unassigned share
	 * cannot be told apart from a real zero.
	 */
	public double connectionReceiverLimitedPercentage = 0;
	public double connectionSenderLimitedPercentage = 0;
	public double connectionNetworkLimitedPercentage = 0;

	/**
	 * One flag per TCP RFC named in the field; each defaults to false until set.
	 */
	public boolean RFC2018;
	public boolean RFC896;
	public boolean RFC3168;
	public boolean RFC1323TimeStamping;
	public boolean RFC1323WindowScaling;
	
	/**
	 * Scaling factors default to 0 and the firewall flags to false.
	 */
	public int serverScalingFactor = 0;
	public int clientScalingFactor = 0;
	public boolean serverBehindFirewall; 
	public boolean clientBehindFirewall;
	
	/**
	 * Limit and buffer estimates have no initializer and default to 0.0.
	 */
	public double theoreticalNetworkLimit;
	public double serverBuffer;
	public double serverThroughputLimit;
	public double clientBuffer;
	public double clientThroughputLimit;
	public double networkFlowControlThroughputLimit;
	
	/**
	 * Set by both constructors to Util.currentGMTTime(), so it marks object creation; setTime
	 * overwrites it.
	 */
	public long time;
	/**
	 * Nothing ties failed to errorMsg: setting failed leaves errorMsg null unless it is set as
	 * well.
	 */
	public boolean failed = false;
	public String errorMsg;
	
	/**
	 * Extra named values beyond the fixed fields; the constructors create an empty map, the getter
	 * hands out this same map so callers add to it in place, and setVariablesMap can replace it,
	 * null included.
	 */
	public HashMap<String, Double> variablesMap;
	
	/**
	 * Rates kept next to c2sRate and s2cRate, also starting at -1 so an unassigned value stays
	 * distinguishable.
	 */
	public double s2cRateNetstat = -1;
	public double c2sRateNetstat = -1;
	
	/**
	 * congestion defaults to false, while the counters below start at -1 so a count never assigned
	 * stays separate from a real count of zero.
	 */
	public boolean congestion = false;
	
	public int congestionSignals = -1;
	public int fastRetransmit = -1;
	public int timeouts = -1;
	public double outOfOrderPercentage = -1;
	public int pktsRetrans = -1;
	public int dupAcksIn = -1;
	public int sACKsRcvd = -1;
	
	/**
	 * packetLoss starts at -1 like the counters; serverSelectedThroughDonar defaults to false.
	 */
	public double packetLoss = -1;
	public boolean serverSelectedThroughDonar = false;

	/**
	 * Default constructor: tags the record ProbeType.NDT, creates the empty map and stamps the
	 * time.
	 */
	public FactNdtProbeResult() {
		super(ProbeType.NDT);
		this.variablesMap = new HashMap<String, Double>();
		this.time = Util.currentGMTTime();
	}

	/**
	 * Same setup as the default constructor but with the caller's probe type, so this field set
	 * can carry a different probe tag.
	 */
	public FactNdtProbeResult(ProbeType pt) {
		super(pt);
		this.variablesMap = new HashMap<String, Double>();
		this.time = Util.currentGMTTime();
	}

	public String getOsName() {
		return osName;
	}
	
	
	public String getRequestedServer() {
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
	 * Returns the field itself, not a copy; entries added through it show up in this object.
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

	public void setC2sRate(double c2sRate) {
		this.c2sRate = c2sRate;
	}

	public void setS2cRate(double s2cRate) {
		this.s2cRate = s2cRate;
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

	public void setC2sPacketQueuing(boolean c2sPacketQueuing) {
		this.c2sPacketQueuing = c2sPacketQueuing;
	}

	public void setS2cPacketQueuing(boolean s2cPacketQueuing) {
		this.s2cPacketQueuing = s2cPacketQueuing;
	}

	public void setS2cThroughputPacketQueueingDetectedPercentage(
			double s2cThroughputPacketQueueingDetectedPercentage) {
		this.s2cThroughputPacketQueueingDetectedPercentage = s2cThroughputPacketQueueingDetectedPercentage;
	}

	public void setConnectionReceiverLimitedPercentage(
			double connectionReceiverLimitedPercentage) {
		this.connectionReceiverLimitedPercentage = connectionReceiverLimitedPercentage;
	}

	public void setConnectionSenderLimitedPercentage(
			double connectionSenderLimitedPercentage) {
		this.connectionSenderLimitedPercentage = connectionSenderLimitedPercentage;
	}

	public void setConnectionNetworkLimitedPercentage(
			double connectionNetworkLimitedPercentage) {
		this.connectionNetworkLimitedPercentage = connectionNetworkLimitedPercentage;
	}

	/**
	 * The parameter differs from the field only in case, so the plain assignment reaches the field
	 * without this.
	 */
	public void setRFC2018(boolean rFC2018) {
		RFC2018 = rFC2018;
	}

	public void setRFC896(boolean rFC896) {
		RFC896 = rFC896;
	}

	public void setRFC3168(boolean rFC3168) {
		RFC3168 = rFC3168;
	}

	public void setRFC1323TimeStamping(boolean rFC1323TimeStamping) {
		RFC1323TimeStamping = rFC1323TimeStamping;
	}

	public void setRFC1323WindowScaling(boolean rFC1323WindowScaling) {
		RFC1323WindowScaling = rFC1323WindowScaling;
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

	public void setNetworkFlowControlThroughputLimit(
			double networkFlowControlThroughputLimit) {
		this.networkFlowControlThroughputLimit = networkFlowControlThroughputLimit;
	}

	public void setClientThroughputLimit(double clientThroughputLimit) {
		this.clientThroughputLimit = clientThroughputLimit;
	}

	/**
	 * Replaces the creation stamp the constructors set.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Replaces the map wholesale; later getVariablesMap calls return this argument, and a null
	 * argument makes them return null.
	 */
	public void setVariablesMap(HashMap<String, Double> variablesMap) {
		this.variablesMap = variablesMap;
	}

	public void setS2cRateNetstat(double s2cRateNetstat) {
		this.s2cRateNetstat = s2cRateNetstat;
	}

	public void setC2sRateNetstat(double c2sRateNetstat) {
		this.c2sRateNetstat = c2sRateNetstat;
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

	public void setSACKsRcvd(int sACKsRcvd) {
		this.sACKsRcvd = sACKsRcvd;
	}

	public double getPacketLoss() {
		return packetLoss;
	}

	public void setPacketLoss(double packetLoss) {
		this.packetLoss = packetLoss;
	}

	/**
	 * Despite the parameter name, this writes requestedServer; the server field changes only
	 * through setServer or a direct write.
	 */
	public void setRequestedServer(String server) {
		this.requestedServer = server;
	}

	public void setServerSelectedThroughDonar(boolean serverSelectedThroughDonar) {
		this.serverSelectedThroughDonar = serverSelectedThroughDonar;
	}
	
	public boolean isServerSelectedThroughDonar()
	{
		return serverSelectedThroughDonar;
	}
	
}
