/*
 * Singleton store of bandwidth samples, kept newest first and capped at MAX_NUM_ENTRIES, plus a
 * copy of the first sample ever added. Query methods select samples by time and turn each pair of
 * neighbouring samples into a rate, newer counter minus older over their time difference. The
 * percentile methods pass those rates to Commons Math Percentile, and the fastest methods take
 * their maximum; both scale the result by 1000.
 */
package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.stat.univariate.rank.Percentile;

public class NetstatBWStats {
	/**
	 * Public and not final; since each add trims at most one entry, lowering it does not shrink an
	 * already longer list at once.
	 */
	public static int MAX_NUM_ENTRIES = 100;
	private static NetstatBWStats instance = new NetstatBWStats();
	private List<NetstatBWData> bwMeasurementDataList;
	/**
	 * Set from the first sample added and never replaced afterwards.
	 */
	private NetstatBWData baseBWData = null;

	public static synchronized NetstatBWStats getInstance() {
		return instance;
	}

	private NetstatBWStats() {
		bwMeasurementDataList = new ArrayList<NetstatBWData>();
	}

	public void add(NetstatBWData d) {
		// Inserting at index 0 keeps entry i newer than entry i+1, which the rate methods depend
		// on.
		bwMeasurementDataList.add(0, d);
		if (baseBWData == null) {
			baseBWData = new NetstatBWData(d.timeRecorded, d.bytesSent, d.bytesReceived);
		}
		
		// Each add inserts one entry, so dropping the single oldest one keeps the size at the cap.
		if (bwMeasurementDataList.size() > MAX_NUM_ENTRIES) {
			bwMeasurementDataList.remove(bwMeasurementDataList.size() - 1);
		}
	}
	
	public NetstatBWData getMostRecent(){
		if (bwMeasurementDataList.size() > 0) {
			return bwMeasurementDataList.get(0);
		}
		
		return null;
	}
	
	public NetstatBWData getBaseBWData(){
		return baseBWData;
	}
	
	/**
	 * Scans from oldest to newest and returns the oldest match, or null. The division is integer,
	 * so a gap of 5999 ms gives 5 and matches, while 6000 gives 6 and does not.
	 */
	public NetstatBWData getValAroundTime(long time) {
		NetstatBWData bwData = null;
		
		if (bwMeasurementDataList.size() > 0) {
			for (int i = bwMeasurementDataList.size()-1; i >= 0; i--) {
				// within a time window of 5 seconds
				if ((Math.abs(bwMeasurementDataList.get(i).timeRecorded - time)/1000) <= 5) {
					bwData = bwMeasurementDataList.get(i);
					break;
				}
			}
		}
		
		return bwData;
	}
	
	/**
	 * Returns min(n, size) entries, newest first. An empty store or n = 0 yields a one-element
	 * array holding a fresh default sample instead of null, and a negative n throws
	 * NegativeArraySizeException.
	 */
	public NetstatBWData[] getMostRecent(int n) {
		int size = bwMeasurementDataList.size();
		if ( n < size) {
			size = n;
		}

		if (size == 0) {
			NetstatBWData[] def = new NetstatBWData[1];
			def[0] = new NetstatBWData();
			return def;
		}
		
		NetstatBWData[] retVal = new NetstatBWData[size];
		for (int i = 0; i < size; i++) {
			retVal[i] = bwMeasurementDataList.get(i);
		}
		
		return retVal;
	}
	
	/**
	 * Both bounds are inclusive, and the newest-first order is kept.
	 */
	private ArrayList<NetstatBWData> getDataBetween(long first, long last) {
		ArrayList<NetstatBWData> retVal = new ArrayList<NetstatBWData>();
		Iterator<NetstatBWData> iter = bwMeasurementDataList.iterator();		
		while (iter.hasNext()) {
			NetstatBWData data = iter.next();
			if (data.timeRecorded >= first && data.timeRecorded <= last) {
				retVal.add(data);
			}
		}
		return retVal;
	}
	
	/**
	 * From k samples it builds k-1 rates, e.g. sent 5000 at 2000 ms and 3000 at 1000 ms give
	 * 2000/1000 = 2 bytes/ms, returned as 2000. A single sample leaves one 0.0 entry, and equal
	 * timestamps give an infinite or NaN rate through double division.
	 */
	public Double getPercentileUploadBetween(long first, long last, float percentile) {
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		// upload rates in bytes per millisecond
		double v[] = new double[vals.size() > 1 ? vals.size() - 1 : vals.size()];
		Double currSent = new Double(0.0);
		Long currTimeSpan = (long) 1;
		for (int i = 0; i < vals.size()-1; i++) {
			currSent = new Double(vals.get(i).bytesSent - vals.get(i + 1).bytesSent);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i + 1).timeRecorded;
			v[i] = currSent/(currTimeSpan);
		}
		Percentile pt = new Percentile();
		pt.setPercentile(percentile);

		// convert results to bytes per second
		return pt.evaluate(v) * 1000;
	}
	
	/**
	 * Same steps as the upload version, using received counters.
	 */
	public Double getPercentileDownloadBetween(long first, long last, float percentile) {
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		// download rates in bytes per millisecond
		double v[] = new double[vals.size() > 1 ? vals.size() - 1 : vals.size()];
		Double currReceived = new Double(0.0);
		Long currTimeSpan = (long) 1;
		for (int i = 0; i < vals.size()-1; i++) {
			currReceived = new Double(vals.get(i).bytesReceived - vals.get(i+1).bytesReceived);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i + 1).timeRecorded;
			v[i] = currReceived/(currTimeSpan);
		}
		Percentile pt = new Percentile();
		pt.setPercentile(percentile);

		// convert results to bytes per second
		return pt.evaluate(v) * 1000;
	}
	
	/**
	 * Starts at -1, so fewer than two samples returns -1000; pairs with equal timestamps are
	 * skipped.
	 */
	public Double getFastestUploadBetween(long first, long last) {
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		
		Long timeSpan = (long) 1;
		Double currSent = new Double(0.0);
		Long currTimeSpan = (long) 1;
		Double ret = new Double(-1.0);
		
		for (int i = 0; i < vals.size()-1; i++) {
			currSent = new Double(vals.get(i).bytesSent - vals.get(i + 1).bytesSent);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i + 1).timeRecorded;
			
			if (currTimeSpan != 0 && timeSpan != 0 && currSent/(currTimeSpan) > ret) {
				ret = currSent/(currTimeSpan);
			}
		}
		// converting it to bytes per second
		return ret * 1000;
	}
	
	public Double getFastestDownloadBetween(long first, long last) {
		ArrayList<NetstatBWData> vals = getDataBetween(first, last);
		Long timeSpan = (long) 1;
		Double currReceived = new Double(0.0);
		Long currTimeSpan = (long) 1;
		Double ret = new Double(-1.0);
		for (int i = 0; i < vals.size()-1; i++) {
			currReceived = new Double(vals.get(i).bytesReceived - vals.get(i + 1).bytesReceived);
			currTimeSpan = vals.get(i).timeRecorded - vals.get(i + 1).timeRecorded;
			if (currTimeSpan != 0 && timeSpan != 0 && currReceived/(currTimeSpan) > ret) {
				ret = currReceived/(currTimeSpan);
			}
		}
		// converting it to bytes per second
		return ret * 1000;
	}

	/**
	 * Concatenates entries newest first.
	 */
	public String toString() {
		String ret = new String();
		Iterator<NetstatBWData> iter = bwMeasurementDataList.iterator();
		while (iter.hasNext()) {
			NetstatBWData data = iter.next();
			ret = ret.concat(data.toString());
		}
		
		return ret;
	}
	
	/**
	 * Counters of -1 mean "not parsed"; the deltas stay 0 until calculate runs.
	 */
	public static class NetstatBWData {
		public long timeRecorded = 0, bytesSent = -1, bytesReceived = -1,
				deltaTime = 0, deltaBytesSent = 0, deltaBytesReceived = 0;
		public String msg = "";
		public boolean isDebugMode = false;
		public String[] debugLines = null;

		
		public NetstatBWData() {
			timeRecorded = Util.currentGMTTime();
		}
		
		public NetstatBWData(long _sent, long _recv) {
			timeRecorded = Util.currentGMTTime();
			bytesSent = _sent;
			bytesReceived = _recv;
		}
		
		public NetstatBWData(long timeRecorded, long bytesSent, long bytesReceived) {
			this.timeRecorded = timeRecorded;
			this.bytesSent = bytesSent;
			this.bytesReceived = bytesReceived;
		}
		
		/**
		 * Leaves timeRecorded at 0 and both counters at -1.
		 */
		public NetstatBWData(String _msg) {
			msg = _msg;
		}
		
		/**
		 * Current minus previous, e.g. previous sent 1000 and current 1500 give deltaBytesSent
		 * 500; with prev older, the deltas are positive while the counters grow.
		 */
		public void calculate(NetstatBWData prev) {
			deltaTime = timeRecorded - prev.timeRecorded;
			deltaBytesSent = bytesSent - prev.bytesSent;
			deltaBytesReceived = bytesReceived - prev.bytesReceived;
		}
		
		public String toString() {
			return "timeRecorded: " + timeRecorded + 
					" bytesSent: " + bytesSent + 
					" bytesReceived: " + bytesReceived + "\n";
		}
		
	}

}
