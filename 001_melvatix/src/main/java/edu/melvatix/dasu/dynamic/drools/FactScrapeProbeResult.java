package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to wrap the scrape probe result, used internally by agent
 * 
 * @see FactProbeResult
 * 
 */
public class FactScrapeProbeResult extends FactProbeResult {

  /**
   * generated serial version UID
   */
  private static final long serialVersionUID = 1L;

  /**
   * the torrent hash
   */
  public String hash = null;

  /**
   * the type of scrape probe (interface being probed)
   */
  public String type = null;

  /**
   * the tracker the probe was used on
   */
  public String tracker = null;
  /**
   * time to wait between scrape requests
   */
  public long timeToWait = -1;

  /**
   * the scrape task ID, to match with results back from donars
   */
  public int taskId = -1;

  /**
   * Did the probe fail?
   */
  public boolean error = false;

  /**
   * The list of IPs discovered through scrape
   */
  public List<String> ips = new ArrayList<String>();

  /**
   * The list of ports discovered through scrape
   */
  public List<Integer> ports = new ArrayList<Integer>();

  /**
   * The list of UDP ports discovered through scrape
   */
  public List<Integer> udpPorts = new ArrayList<Integer>();

  /**
   * The list of is seed flags discovered through scrape
   */
  public List<Boolean> isSeeds = new ArrayList<Boolean>();

  /**
   * Number of seeds according to scrape
   */
  public int numSeeds = -1;

  /**
   * Number of leechers according to scrape
   */
  public int numLeechers = -1;

  /**
   * time of the result, to be changed later after result is finished
   */
  public long time = -1;

  /**
   * default constructor get values from the parameters given by torrent
   * handler, should be modified with result data later.
   * 
   * @param hash
   *        the torrent hash of the search
   * @param type
   *        the interface that was probed
   * @param taskId
   *        the task ID that was given to the probe, to match requests and
   *        results across donars
   * @param trackerUrl
   *        the tracker the probe was used on
   */
  public FactScrapeProbeResult(String hash, String type, int taskId, String trackerUrl) {

    super(ProbeType.valueOf("SCRAPE"));
    this.hash = hash;
    // time is stamped at construction. The field doc expects it to be reset once the result
    // finishes.
    this.time = Util.currentGMTTime();
    this.type = type;
    this.taskId = taskId;
    this.tracker = trackerUrl;
    // This constructor builds a placeholder result, so error starts true. The lists stay empty and
    // the counts stay -1 until setters fill them.
    this.error = true;
  }

  public FactScrapeProbeResult(String hash, String type, long timeToWait, int taskId, List<String> ips,
          List<Integer> ports, List<Integer> udpPorts, List<Boolean> isSeeds, int numSeeds, int numLeechers,
          String trackerUrl) {

    super(ProbeType.valueOf("SCRAPE"));
    this.hash = hash;
    // timeToWait keeps -1 unless this constructor or a setter gives it a value.
    this.timeToWait = timeToWait;
    this.taskId = taskId;
    this.type = type;
    this.time = Util.currentGMTTime();
    // The lists are stored by reference, not copied, so a caller that keeps modifying them changes
    // this result. error stays false on this path.
    this.ips = ips;
    this.ports = ports;
    this.udpPorts = udpPorts;
    this.isSeeds = isSeeds;
    this.numSeeds = numSeeds;
    this.numLeechers = numLeechers;
    this.tracker = trackerUrl;

  }

  /**
   * @return The torrent hash
   */
  public String getHash() {
    return hash;
  }

  /**
   * Reads the probeType field inherited from FactProbeResult. Both constructors set it to SCRAPE
   * unless setProbeType changes it later.
   */
  @Override
  public ProbeType getProbeType() {
    return probeType;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @return time to wait between scrape requests
   */
  public long getTimeToWait() {
    return timeToWait;
  }

  /**
   * @return the task ID that was given to the probe
   */
  public int getTaskId() {
    return taskId;
  }

  /**
   * @return did the probe fail?
   */
  public boolean isError() {
    return error;
  }

  /**
   * @return the ips discovered through scrape
   */
  public List<String> getIps() {
    // Returns the stored list itself, so edits by the caller change this result. The other list
    // getters behave the same way.
    return ips;
  }

  /**
   * @return the ports discovered through scrape
   */
  public List<Integer> getPorts() {
    return ports;
  }

  /**
   * @return the time
   */
  public long getTime() {
    return time;
  }

  /**
   * @param hash
   *        the hash to set
   */
  public void setHash(String hash) {
    this.hash = hash;
  }

  /**
   * @param probeType
   *        the probeType to set
   */
  @Override
  public void setProbeType(ProbeType probeType) {
    this.probeType = probeType;
  }

  /**
   * Assigns type, the same as setType.
   */
  public void getType(String type) {
    this.type = type;
  }

  /**
   * @param timeToWait
   *        time to wait between scrape requests
   */
  public void setTimeToWait(int timeToWait) {
    // int overload beside setTimeToWait(long). The value widens to long.
    this.timeToWait = timeToWait;
  }

  /**
   * @param taskId
   *        the taskId to set
   */
  public void setTaskId(int taskId) {
    this.taskId = taskId;
  }

  /**
   * @param error
   *        the error to set
   */
  public void setError(boolean error) {
    this.error = error;
  }

  /**
   * @param ips
   *        the ips to set
   */
  public void setIps(List<String> ips) {
    this.ips = ips;
  }

  /**
   * @param ports
   *        the ports to set
   */
  public void setPorts(List<Integer> ports) {
    this.ports = ports;
  }

  /**
   * @param time
   *        the time to set
   */
  public void setTime(long time) {
    this.time = time;
  }

  /**
   * @return the tracker
   */
  public String getTracker() {
    return tracker;
  }

  /**
   * @return the udpPorts
   */
  public List<Integer> getUdpPorts() {
    return udpPorts;
  }

  /**
   * @return the isSeeds
   */
  public List<Boolean> getIsSeeds() {
    return isSeeds;
  }

  /**
   * @param type
   *        the type to set
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @param tracker
   *        the tracker to set
   */
  public void setTracker(String tracker) {
    this.tracker = tracker;
  }

  /**
   * @param udpPorts
   *        the udpPorts to set
   */
  public void setUdpPorts(List<Integer> udpPorts) {
    this.udpPorts = udpPorts;
  }

  /**
   * @param isSeeds
   *        the isSeeds to set
   */
  public void setIsSeeds(List<Boolean> isSeeds) {
    this.isSeeds = isSeeds;
  }

  /**
   * @return the numSeeds
   */
  public int getNumSeeds() {
    return numSeeds;
  }

  /**
   * @return the numLeechers
   */
  public int getNumLeechers() {
    return numLeechers;
  }

  /**
   * @param timeToWait
   *        the timeToWait to set
   */
  public void setTimeToWait(long timeToWait) {
    this.timeToWait = timeToWait;
  }

  /**
   * @param numSeeds
   *        the numSeeds to set
   */
  public void setNumSeeds(int numSeeds) {
    this.numSeeds = numSeeds;
  }

  /**
   * @param numLeechers
   *        the numLeechers to set
   */
  public void setNumLeechers(int numLeechers) {
    this.numLeechers = numLeechers;
  }
}
