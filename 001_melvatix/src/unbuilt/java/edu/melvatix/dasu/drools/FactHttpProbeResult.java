/*
 * Records an HTTP probe of a URL as a rule-engine fact with probe type HTTP, holding the download
 * duration, speed, byte count, task id and an error flag. Both constructors stamp time with
 * Util.currentGMTTime(); the URL-only constructor leaves the numeric measurements at their -1
 * defaults.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.ProbeType;
import edu.melvatix.dasu.util.Util;

public class FactHttpProbeResult extends FactProbeResult{
	public String url=null;
	/**
	 * Numeric fields start at -1, so a result built from the URL alone carries no measured values
	 * until the setters fill them.
	 */
	public double downloadDuration=-1.0;
	public double downloadSpeed=-1.0;
	public int noBytes=-1;
	public int taskId=-1;
	public long time;
	public boolean error=false;

	public FactHttpProbeResult(String url){
		super(ProbeType.HTTP);
		this.url=url;
		time=Util.currentGMTTime();
	}

	public FactHttpProbeResult(String url, double dldDuration, double dldSpeed, int noBytes, int taskId){
		super(ProbeType.HTTP);
		this.url=url;
		downloadDuration=dldDuration;
		downloadSpeed=dldSpeed;
		this.noBytes=noBytes;
		this.taskId=taskId;
		time=Util.currentGMTTime();
	}

	public String getUrl() {
		return url;
	}
	public double getDownloadDuration() {
		return downloadDuration;
	}
	public double getDownloadSpeed() {
		return downloadSpeed;
	}
	public int getNoBytes() {
		return noBytes;
	}
	public int getTaskId() {
		return taskId;
	}
	public long getTime() {
		return time;
	}
	public boolean isError() {
		return error;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setDownloadDuration(double downloadDuration) {
		this.downloadDuration = downloadDuration;
	}
	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}
	public void setNoBytes(int noBytes) {
		this.noBytes = noBytes;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	/**
	 * Replaces the timestamp taken at construction.
	 */
	public void setTime(long time) {
		this.time = time;
	}
	public void setError(boolean error) {
		this.error = error;
	}
}
