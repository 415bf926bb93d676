/*
 * Fact holding one browser measurement of a URL, tagged as a BROWSER probe result: task id,
 * timestamp, error flag, browser and interface names, and three rendering times. Values arrive
 * either all at once through the full constructor or piecemeal through the public fields and
 * setters. The shorter constructors leave everything except url, and taskId in the second one, at
 * the field defaults.
 */
package edu.melvatix.dasu.dynamic.drools;

import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;

public class FactBrowserProbeResult extends FactProbeResult {

	private static final long serialVersionUID = 1L;

	public String url = null;
	/**
	 * -1 in taskId, timestamp and the three rendering times marks a value that was never filled
	 * in. url and interfaceType start null, while browserType and interfaceName start empty.
	 */
	public int taskId = -1;
	public long timestamp = -1;
	public boolean error = false;
	
	public String browserType = "";

	public long renderingTime1stNoJs = -1;
	public long renderingTime2ndNoJs = -1;
	public long renderingTime3rdWithJs = -1;
	
	public String interfaceName = "";
	public String interfaceType = null;

	public FactBrowserProbeResult(String url) {
		// The probe type is fixed by name in every constructor, so every instance reports as a
		// browser result whatever data it holds.
		super(ProbeType.valueOf("BROWSER"));
		this.url = url;
	}

	public FactBrowserProbeResult(String url, int taskId) {
		super(ProbeType.valueOf("BROWSER"));
		this.url = url;
		this.taskId = taskId;
	}

	/**
	 * Rendering times are stored in argument order: renderingTime1st, renderingTime2nd and
	 * renderingTimeNoJs go to the first, second and third fields respectively.
	 */
	public FactBrowserProbeResult(String url, int taskId, long timestamp, 
								  String interfaceName, String interfaceType, String browserType,
								  int sequenceNumber, long renderingTime1st, long renderingTime2nd, long renderingTimeNoJs, boolean error) {
		super(ProbeType.valueOf("BROWSER"));
		this.url = url;
		this.taskId = taskId;
		this.timestamp = timestamp;
		this.interfaceName = interfaceName;
		this.interfaceType = interfaceType;
		this.error = error;
		this.browserType = browserType;
		this.renderingTime1stNoJs = renderingTime1st;
		this.renderingTime2ndNoJs = renderingTime2nd;
		this.renderingTime3rdWithJs = renderingTimeNoJs;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the error
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(boolean error) {
		this.error = error;
	}
	
	/**
	 * @return the browserType
	 */
	public String getBrowserType() {
		return browserType;
	}

	/**
	 * @param browserType
	 *            the browserType to set
	 */
	public void setBrowserType(String browserType) {
		this.browserType = browserType;
	}

	public long getrenderingTime1stNoJs() {
		return renderingTime1stNoJs;
	}

	public void setRenderingTime1stNoJs(long renderingTime1stNoJs) {
		this.renderingTime1stNoJs = renderingTime1stNoJs;
	}

	public long getRenderingTime2ndNoJs() {
		return renderingTime2ndNoJs;
	}

	public void setRenderingTime2ndNoJs(long renderingTime2ndNoJs) {
		this.renderingTime2ndNoJs = renderingTime2ndNoJs;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public long getRenderingTime3rdWithJs() {
		return renderingTime3rdWithJs;
	}

	public void setRenderingTime3rdWithJs(long renderingTime3rdWithJs) {
		this.renderingTime3rdWithJs = renderingTime3rdWithJs;
	}

}
