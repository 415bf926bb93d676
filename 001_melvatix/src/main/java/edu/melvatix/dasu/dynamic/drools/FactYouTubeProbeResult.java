/*
 * Holds the outcome of one YouTube probe as a fact: the URL, task ID, timestamp, interface name
 * and type, browser type, a results string and an interrupted flag. Each of the three constructors
 * sets the probe type to YOUTUBE and fills more fields than the one before. Unfilled fields keep
 * their initial values: -1 for taskId and timestamp, empty strings for the text fields, and false
 * for interrupted. Setters store values unchanged, and the fields are public as well.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

public class FactYouTubeProbeResult extends FactProbeResult {
  private static final long serialVersionUID = 1L;
  public String url = null;
  public int taskId = -1;
  /**
   * Stays -1 unless the full constructor or setTimestamp supplies it, because no constructor here
   * reads the clock.
   */
  public long timestamp = -1;
  public String browserType = "";
  public String results = "";
  public String interfaceName = "";
  public String interfaceType = "";
  /**
   * Boxed Boolean: isInterrupted unboxes it, so a null passed to setInterrupted makes the next
   * isInterrupted call throw NullPointerException.
   */
  public Boolean interrupted = false;
  
  /**
   * @param url
   */
  public FactYouTubeProbeResult(String url) {
    super(ProbeType.valueOf("YOUTUBE"));
    this.url = url;
  }
  
  public FactYouTubeProbeResult(String url, int taskId) {
    super(ProbeType.valueOf("YOUTUBE"));
    this.url = url;
    this.taskId = taskId;
  }
  
  /**
   * The parameter order is interfaceName, interfaceType, browserType, results, which differs from
   * the field declaration order, so callers must match positions carefully; interrupted stays
   * false.
   */
  public FactYouTubeProbeResult(String url, int taskId, long timestamp, String interfaceName, String interfaceType, String browserType, String results) {
    super(ProbeType.valueOf("YOUTUBE"));
    this.url = url;
    this.taskId = taskId;
    this.timestamp = timestamp;
    this.interfaceName = interfaceName;
    this.interfaceType = interfaceType;
    this.browserType = browserType;
    this.results = results;
  }

  /**
   * @return url
   */
  public String getUrl() {
    return this.url;
  }

  /**
   * @return taskId
   */
  public int getTaskId() {
    return this.taskId;
  }
  
  /**
   * @return timestamp
   */
  public long getTimestamp() {
	return this.timestamp;
  }
  
  /**
   * @param url string
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @param taskId int
   */
  public void setTaskId(int taskId) {
    this.taskId = taskId;
  }

  /**
   * @param timestamp long 
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getBrowserType() {
    return this.browserType;
  }
  
  public void setBrowserType(String browserType) {
    this.browserType = browserType;
  }

  public String getInterfaceName() {
	return this.interfaceName;	
  }

  public void setInterfaceName(String interfaceName) {
	this.interfaceName = interfaceName;
  }
  
  public String getInterfaceType() {
    return this.interfaceType;
  }

  public void setInterfaceType(String interfaceType) {
	this.interfaceType = interfaceType;
  }
	
  public String getResults() {
    return this.results;
  }
  
  public void setResults(String results) {
    this.results = results;
  }

  public boolean isInterrupted() {
	return this.interrupted;
  }
	
  public void setInterrupted(Boolean interrupt) {
	this.interrupted = interrupt;
  }
}
