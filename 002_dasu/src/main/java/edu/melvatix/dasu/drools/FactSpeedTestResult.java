/*
 * Carries the outcome of one speed test: the measured download and upload speeds, a second pair of
 * speeds labelled netstat, whether encryption was used, and the last error text. Values come from
 * the full constructor or the setters; the TestType is passed to FactTestResult.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.measurement.types.TestType;

public class FactSpeedTestResult extends FactTestResult {
	private static final long serialVersionUID = 1L;
	/**
	 * testTime has no default and is 0 until set.
	 */
	public long testTime;

	/**
	 * -1 marks a speed that was never set, which is what the TestType-only constructor leaves.
	 */
	public int downloadSpeed = -1;
	public int uploadSpeed = -1;
	public boolean encryption = false;
	public String lastError;

	public int downloadSpeedNetstat = -1;
	public int uploadSpeedNetstat = -1;
	
	// **********Constructor************//
	
	public FactSpeedTestResult(TestType testType) {
		super(testType);
	}
	

	/**
	 * Stores the inverse of hadError in the inherited success field, so passing hadError as true
	 * records a failed test.
	 */
	public FactSpeedTestResult(TestType testType, long testTime, int downloadSpeed, int uploadSpeed, boolean hadError, String lastError, boolean encryption, int downloadSpeedNetstat, int uploadSpeedNetstat) {
		super(testType);
		this.testTime = testTime;
		this.downloadSpeed = downloadSpeed;
		this.uploadSpeed = uploadSpeed;
		this.success = hadError == true ? false : true;
		this.lastError = lastError;
		this.encryption = encryption;
		this.downloadSpeedNetstat = downloadSpeedNetstat;
		this.uploadSpeedNetstat = uploadSpeedNetstat;
	}
	
	
	// *******Getters******//
	
	public long getTestTime() {
		return testTime;
	}

	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public int getUploadSpeed() {
		return uploadSpeed;
	}

	public boolean isEncryption() {
		return encryption;
	}


	public String getLastError() {
		return lastError;
	}
	
	
	//// Setters
	
	public void setTestTime(long testTime) {
		this.testTime = testTime;
	}


	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}


	public void setUploadSpeed(int uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}


	public void setEncryption(boolean encryption) {
		this.encryption = encryption;
	}


	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public int getDownloadSpeedNetstat() {
		return downloadSpeedNetstat;
	}


	public int getUploadSpeedNetstat() {
		return uploadSpeedNetstat;
	}


	public void setDownloadSpeedNetstat(int downloadSpeedNetstat) {
		this.downloadSpeedNetstat = downloadSpeedNetstat;
	}


	public void setUploadSpeedNetstat(int uploadSpeedNetstat) {
		this.uploadSpeedNetstat = uploadSpeedNetstat;
	}
}
