/*
 * Turns a stream of UPnP counter samples into a sliding window of per-sample differences, and
 * keeps the mean and population standard deviation of those differences. The constructor copies a
 * sample's raw counters and passes the sample to addEntry. addEntry subtracts the previous raw
 * sample from it, stores the result through updateAll, and keeps a clone of the raw sample as the
 * next baseline. updateAll refreshes the public counter fields and the two time spans, then calls
 * updateDynamic for the averages and deviations. The entry list, its size limit and the timestamp
 * update come from FactMeasurement.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.UPnPSystemStats;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

public class FactMeasurementUPnP extends FactMeasurement<UPnPSystemStats> {


	private static final long serialVersionUID = 1L;
	/**
	 * Set from the raw sample in the constructor, then overwritten by updateAll, so afterwards the
	 * five counters hold the latest difference rather than a raw total; uptime keeps the raw value
	 * from the constructor.
	 */
	public long timeRecorded = -1;
	public long numberOfActiveConnections = -1;
	public long totalBytesSent = -1;
	public long totalBytesReceived = -1;
	public long totalPacketsSent = -1;
	public long totalPacketsReceived = -1;
	public long uptime = -1;

	/**
	 * Seconds spanned by the last two entries and by the whole list, from timeRecorded
	 * integer-divided by 1000; -1 until the first updateAll.
	 */
	private long shortDeltaTime = -1;
	private long longDeltaTime = -1;
	
	/**
	 * The mean and deviation fields stay 0 until updateDynamic first succeeds, and keep their old
	 * values whenever it throws.
	 */
	private Float averageNumberOfActiveConnections = 0F;
	private Float averageTotalBytesSent= 0F;
	private Float averageTotalBytesReceived = 0F;
	private Float averageTotalPacketsSent = 0F;
	private Float averageTotalPacketsReceived = 0F;

	private Float stdevNumberOfActiveConnections = 0F;
	private Float stdevTotalBytesSent = 0F;
	private Float stdevTotalBytesReceived = 0F;
	private Float stdevTotalPacketsSent = 0F;
	private Float stdevTotalPacketsReceived = 0F;
	
	/**
	 * Undiffed clone of the most recent sample, used as the baseline subtracted from the next one;
	 * replaced on every addEntry.
	 */
	private UPnPSystemStats lastMeasurement = new UPnPSystemStats();

	public FactMeasurementUPnP(UPnPSystemStats upnpStat) {
		super();
		this.timeRecorded = upnpStat.timeRecorded;
		this.numberOfActiveConnections = upnpStat.numberOfActiveConnections;
		this.totalBytesSent = upnpStat.totalBytesSent;
		this.totalBytesReceived = upnpStat.totalBytesReceived;
		this.totalPacketsSent = upnpStat.totalPacketsSent;
		this.totalPacketsReceived = upnpStat.totalPacketsReceived;
		this.uptime = upnpStat.uptime;
		if (DEBUG) LOGGER.info(upnpStat.toString());
		addEntry(upnpStat);
	}

	/**
	 * Stores the change since the previous sample rather than the sample itself. The argument is
	 * modified in place, so its five counters become differences and callers that need the raw
	 * values must keep their own copy. The clone is taken before the subtraction, which is why
	 * lastMeasurement holds raw totals. Example: a previous totalBytesSent of 5000 and a new one
	 * of 7500 store an entry of 2500.
	 */
	@Override
	public void addEntry(UPnPSystemStats sysStat) {
		UPnPSystemStats tmp  = (UPnPSystemStats)sysStat.clone();							
		int size = entryList.size();
				
		// With no entries yet, the baseline is this sample's own clone, so the first stored
		// differences are all 0.
		if (size == 0)
			lastMeasurement = tmp;

		// Dropping the oldest entry before updateAll adds one keeps the list at maxNumEntries on
		// this path; windowFull stays true from then on.
		if (size == maxNumEntries) {
			entryList.removeFirst();
			windowFull = true;
		}

		sysStat.numberOfActiveConnections -= lastMeasurement.numberOfActiveConnections;
		sysStat.totalBytesSent -= lastMeasurement.totalBytesSent;
		sysStat.totalBytesReceived -= lastMeasurement.totalBytesReceived;
		sysStat.totalPacketsSent -= lastMeasurement.totalPacketsSent;
		sysStat.totalPacketsReceived -= lastMeasurement.totalPacketsReceived;	
		updateAll(sysStat);

		lastMeasurement = tmp;
		updateTimeStamp();
	}

	/**
	 * Appends the entry as given, without differencing, and recomputes everything derived from the
	 * list. Its own trim at three times maxNumEntries matters only when it is called directly,
	 * because addEntry already holds the list at maxNumEntries.
	 */
	@Override
	public void updateAll(UPnPSystemStats sysStat) {
		if (entryList.size() == maxNumEntries * 3) {
			entryList.removeFirst();
		}
		entryList.add(sysStat);
		this.timeRecorded = sysStat.timeRecorded;
		this.numberOfActiveConnections = sysStat.numberOfActiveConnections;
		this.totalBytesSent = sysStat.totalBytesSent;
		this.totalBytesReceived = sysStat.totalBytesReceived;
		this.totalPacketsSent = sysStat.totalPacketsSent;
		this.totalPacketsReceived = sysStat.totalPacketsReceived;

		if (entryList.size() > 0) { // update timespans
			// Example: timestamps 1000, 6000 and 11000 give longDeltaTime 10 and shortDeltaTime 5;
			// with a single entry both indices are the same, so both spans are 0.
			this.longDeltaTime = (entryList.get(entryList.size() - 1).timeRecorded - entryList.get(0).timeRecorded) / 1000;
			int lastIndex = entryList.size() - 1;
			int fistIndex = entryList.size() > 1 ? lastIndex - 1 : lastIndex;
			this.shortDeltaTime = (entryList.get(lastIndex).timeRecorded - entryList.get(fistIndex).timeRecorded) / 1000;
		}
		
		// Reflection failures, such as a renamed field in UPnPSystemStats, are printed and
		// swallowed, leaving the previous averages and deviations in place.
		try {
			updateDynamic();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (DEBUG) {
			StringBuilder sb = new StringBuilder();
			sb.append("MEASUREMENT: FactMeasurementSystem\n");
			for (int i = 0; i < entryList.size(); i++) {
				sb.append(entryList.get(i).timeRecorded + " numberOfActiveConnections " + entryList.get(i).numberOfActiveConnections + " totalBytesSent: "
						+ entryList.get(i).totalBytesSent + " totalBytesReceived: " + entryList.get(i).totalBytesReceived + " totalPacketsSent: " + entryList.get(i).totalPacketsSent
						+ " totalPacketsReceived: " + entryList.get(i).totalPacketsReceived + "\n");
			}
			sb.append("averageNumberOfActiveConnections: " + averageNumberOfActiveConnections + " averageTotalBytesSent: " + averageTotalBytesSent
					+ " averageTotalBytesReceived: " + averageTotalBytesReceived + " averageTotalPacketsSent: " + averageTotalPacketsSent + " averageTotalPacketsReceived: " + averageTotalPacketsReceived
					+ "\n");

			LOGGER.info(sb.toString());
			
		}
	}
	
	public long getTimeRecorded() {
		return timeRecorded;
	}
	public long getShortDeltaTime() {
		return shortDeltaTime;
	}
	public long getLongDeltaTime() {
		return longDeltaTime;
	}
	
	/**
	 * Unboxes its argument, so a null Long throws NullPointerException; the long overload further
	 * down takes primitive values.
	 */
	public void setTimeRecorded(Long timeRecorded) {
		this.timeRecorded = timeRecorded;
	}

	// ///// Derived variables
	private void updateDynamic()
			throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Computes, over every entry in the list, the mean and the population standard deviation
		// (dividing by size, not size minus one) of each named counter. Fields are read by name
		// through getField, so these strings must match public long fields of UPnPSystemStats.
		// size is at least 1 when this is reached from updateAll, because an entry is added first.
		HashSet<String> slidingWindowVars = new HashSet<String>();
		HashMap<String, Long> sumVars = new HashMap<String, Long>();
		HashMap<String, Float> averageVars = new HashMap<String, Float>();
		HashMap<String, Float> sdqDevVars = new HashMap<String, Float>();

		slidingWindowVars.add("numberOfActiveConnections");
		slidingWindowVars.add("totalBytesSent");
		slidingWindowVars.add("totalBytesReceived");
		slidingWindowVars.add("totalPacketsSent");
		slidingWindowVars.add("totalPacketsReceived");
		
		int size = entryList.size();
		int startIndex = 0;

		for (String varName : slidingWindowVars) {
			sumVars.put(varName, 0L);
			averageVars.put(varName, 0F);
			sdqDevVars.put(varName, 0F);
		}

		for (int i = startIndex; i < size; i++) {
			UPnPSystemStats sysStats = (UPnPSystemStats) entryList.get(i);
			for (String varName : slidingWindowVars) {
				Field field = sysStats.getClass().getField(varName);
				sumVars.put(varName, sumVars.get(varName) + field.getLong(sysStats));
			}
		}

		for (String varName : slidingWindowVars) {
			// Example: differences 2, 4 and 6 give a sum of 12 and a mean of 4.
			averageVars.put(varName, sumVars.get(varName) / (float) size);
		}

		for (int i = startIndex; i < size; i++) {
			UPnPSystemStats sysStats = (UPnPSystemStats) entryList.get(i);
			for (String varName : slidingWindowVars) {
				Field field = sysStats.getClass().getField(varName);
				sumVars.put(varName, sumVars.get(varName) + field.getLong(sysStats));
				// Continuing the example, the squared deviations 4, 0 and 4 sum to 8; 8 divided by
				// 3 is about 2.67, and its square root is about 1.63.
				sdqDevVars.put(varName, (float) (sdqDevVars.get(varName) + Math.pow(averageVars.get(varName) - field.getLong(sysStats), 2)));
			}
		}

		this.stdevNumberOfActiveConnections = (float) Math.sqrt(sdqDevVars.get("numberOfActiveConnections") / (float) size);
		this.stdevTotalBytesSent = (float) Math.sqrt(sdqDevVars.get("totalBytesSent") / (float) size);
		this.stdevTotalBytesReceived = (float) Math.sqrt(sdqDevVars.get("totalBytesReceived") / (float) size);
		this.stdevTotalPacketsSent = (float) Math.sqrt(sdqDevVars.get("totalPacketsSent") / (float) size);
		this.stdevTotalPacketsReceived = (float) Math.sqrt(sdqDevVars.get("totalPacketsReceived") / (float) size);
		this.averageNumberOfActiveConnections = averageVars.get("numberOfActiveConnections");
		this.averageTotalBytesSent = averageVars.get("totalBytesSent");
		this.averageTotalBytesReceived = averageVars.get("totalBytesReceived");
		this.averageTotalPacketsSent = averageVars.get("totalPacketsSent");
		this.averageTotalPacketsReceived = averageVars.get("totalPacketsReceived");
	}
	
	
	// //// BEAN methods
	
	public long getNumberOfActiveConnections() {
		return numberOfActiveConnections;
	}

	public void setNumberOfActiveConnections(long numberOfActiveConnections) {
		this.numberOfActiveConnections = numberOfActiveConnections;
	}

	public long getTotalBytesSent() {
		return totalBytesSent;
	}

	public void setTotalBytesSent(long totalBytesSent) {
		this.totalBytesSent = totalBytesSent;
	}

	public long getTotalBytesReceived() {
		return totalBytesReceived;
	}

	public void setTotalBytesReceived(long totalBytesReceived) {
		this.totalBytesReceived = totalBytesReceived;
	}

	public long getTotalPacketsSent() {
		return totalPacketsSent;
	}

	public void setTotalPacketsSent(long totalPacketsSent) {
		this.totalPacketsSent = totalPacketsSent;
	}

	public long getTotalPacketsReceived() {
		return totalPacketsReceived;
	}

	public void setTotalPacketsReceived(long totalPacketsReceived) {
		this.totalPacketsReceived = totalPacketsReceived;
	}

	public long getUptime() {
		return uptime;
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	/**
	 * The average and stdev setters only overwrite cached results, which the next updateDynamic
	 * replaces.
	 */
	public Float getAverageNumberOfActiveConnections() {
		return averageNumberOfActiveConnections;
	}

	public void setAverageNumberOfActiveConnections(Float averageNumberOfActiveConnections) {
		this.averageNumberOfActiveConnections = averageNumberOfActiveConnections;
	}

	public Float getAverageTotalBytesSent() {
		return averageTotalBytesSent;
	}

	public void setAverageTotalBytesSent(Float averageTotalBytesSent) {
		this.averageTotalBytesSent = averageTotalBytesSent;
	}

	public Float getAverageTotalBytesReceived() {
		return averageTotalBytesReceived;
	}

	public void setAverageTotalBytesReceived(Float averageTotalBytesReceived) {
		this.averageTotalBytesReceived = averageTotalBytesReceived;
	}

	public Float getAverageTotalPacketsSent() {
		return averageTotalPacketsSent;
	}

	public void setAverageTotalPacketsSent(Float averageTotalPacketsSent) {
		this.averageTotalPacketsSent = averageTotalPacketsSent;
	}

	public Float getAverageTotalPacketsReceived() {
		return averageTotalPacketsReceived;
	}

	public void setAverageTotalPacketsReceived(Float averageTotalPacketsReceived) {
		this.averageTotalPacketsReceived = averageTotalPacketsReceived;
	}

	public Float getStdevNumberOfActiveConnections() {
		return stdevNumberOfActiveConnections;
	}

	public void setStdevNumberOfActiveConnections(Float stdevNumberOfActiveConnections) {
		this.stdevNumberOfActiveConnections = stdevNumberOfActiveConnections;
	}

	public Float getStdevTotalBytesSent() {
		return stdevTotalBytesSent;
	}

	public void setStdevTotalBytesSent(Float stdevTotalBytesSent) {
		this.stdevTotalBytesSent = stdevTotalBytesSent;
	}

	public Float getStdevTotalBytesReceived() {
		return stdevTotalBytesReceived;
	}

	public void setStdevTotalBytesReceived(Float stdevTotalBytesReceived) {
		this.stdevTotalBytesReceived = stdevTotalBytesReceived;
	}

	public Float getStdevTotalPacketsSent() {
		return stdevTotalPacketsSent;
	}

	public void setStdevTotalPacketsSent(Float stdevTotalPacketsSent) {
		this.stdevTotalPacketsSent = stdevTotalPacketsSent;
	}

	public Float getStdevTotalPacketsReceived() {
		return stdevTotalPacketsReceived;
	}

	public void setStdevTotalPacketsReceived(Float stdevTotalPacketsReceived) {
		this.stdevTotalPacketsReceived = stdevTotalPacketsReceived;
	}

	public UPnPSystemStats getLastMeasurement() {
		return lastMeasurement;
	}

	/**
	 * Replaces the baseline that the next addEntry subtracts, so a wrong value skews the next
	 * stored difference.
	 */
	public void setLastMeasurement(UPnPSystemStats lastMeasurement) {
		this.lastMeasurement = lastMeasurement;
	}

	public void setTimeRecorded(long timeRecorded) {
		this.timeRecorded = timeRecorded;
	}

	/**
	 * Both span setters are overwritten by the next updateAll.
	 */
	public void setShortDeltaTime(long shortDeltaTime) {
		this.shortDeltaTime = shortDeltaTime;
	}

	public void setLongDeltaTime(long longDeltaTime) {
		this.longDeltaTime = longDeltaTime;
	}
	
}
