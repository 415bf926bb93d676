package edu.melvatix.dasu.dynamic.drools;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.drools.FactProbeResult;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Util;

/**
 * Result of one HTTP probe. time is taken from Util.currentGMTTime() at construction. Numeric
 * fields stay -1 until set.
 */
public class FactHttpProbeResult extends FactProbeResult {

	private static final long serialVersionUID = 1L;

	public String url = null;
	public double downloadDuration = -1;
	public double downloadSpeed = -1;
	public int noBytes = -1;
	public int taskId = -1;
	public long time;
	public boolean error = false;

	public FactHttpProbeResult(String url) {
		super(ProbeType.valueOf("HTTP"));
		this.url = url;
		this.time = Util.currentGMTTime();
	}

	public FactHttpProbeResult(String url, double dldDuration,
			double dldSpeed, int noBytes, int taskId) {
		super(ProbeType.valueOf("HTTP"));
		this.url = url;
		this.downloadDuration = dldDuration;
		this.downloadSpeed = dldSpeed;
		this.noBytes = noBytes;
		this.taskId = taskId;
		this.time = Util.currentGMTTime();
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the downloadDuration
	 */
	public double getDownloadDuration() {
		return downloadDuration;
	}

	/**
	 * @return the downloadSpeed
	 */
	public double getDownloadSpeed() {
		return downloadSpeed;
	}

	/**
	 * @return the noBytes
	 */
	public int getNoBytes() {
		return noBytes;
	}

	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return taskId;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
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
	 * @param downloadDuration
	 *            the downloadDuration to set
	 */
	public void setDownloadDuration(double downloadDuration) {
		this.downloadDuration = downloadDuration;
	}

	/**
	 * @param downloadSpeed
	 *            the downloadSpeed to set
	 */
	public void setDownloadSpeed(double downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	/**
	 * @param noBytes
	 *            the noBytes to set
	 */
	public void setNoBytes(int noBytes) {
		this.noBytes = noBytes;
	}

	/**
	 * @param taskId
	 *            the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(boolean error) {
		this.error = error;
	}
	
	/**
	 * url, taskId and time are removed from the JSON form that super.toJSON builds. They stay
	 * readable on the object only.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.remove("url");
		json.remove("taskId");
		json.remove("time");
		return json;
	}

}
