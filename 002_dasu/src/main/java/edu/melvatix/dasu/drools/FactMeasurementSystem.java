/*
 * Turns successive cumulative netstat readings into per-interval deltas and keeps those deltas in
 * a sliding window, along with rolling statistics about them. Each new reading goes through
 * addEntry, which clones the raw values to serve as the next baseline and subtracts the previous
 * baseline from the reading in place. addEntry then hands the resulting delta to updateAll, which
 * appends it to the inherited entryList, copies it into the public fields, recomputes the short
 * and long time spans, and calls updateDynamic for the mean and population standard deviation of
 * each counter. The rate getters combine those fields and spans into bytes per span.
 */
package edu.melvatix.dasu.drools;

import edu.melvatix.dasu.stats.NetstatSystemStats;

public class FactMeasurementSystem extends FactMeasurement<NetstatSystemStats>
{
	private static final long serialVersionUID = 3L;

	/**
	 * These public counters start at -1 and after construction hold the most recent delta from
	 * updateAll rather than a raw reading; timeRecorded keeps the raw timestamp because the delta
	 * step never touches it.
	 */
	public long timeRecorded = -1L;
	public int rst = -1;
	public int numConnections = -1;
	public int passiveOpens = -1;
	public int activeOpens = -1;
	public int failedConns = -1;
	public long bytesSent = -1L;
	public long bytesReceived = -1L;

	/**
	 * These spans are timeRecorded differences divided by 1000 with truncation: short runs between
	 * the last two entries, long across the whole list, and both are 0 while the list holds one
	 * entry.
	 */
	private long shortDeltaTime = -1L;
	private long longDeltaTime = -1L;

	/**
	 * The means and population standard deviations over entryList are rewritten together by
	 * updateDynamic on every updateAll call.
	 */
	private Float averageRst = 0.0f;
	private Float averageNumConnections = 0.0f;
	private Float averagePassiveOpen = 0.0f;
	private Float averageActiveOpen = 0.0f;
	private Float averageFailedCons = 0.0f;
	private Float averageBytesSent = 0.0f;
	private Float averageBytesReceived = 0.0f;

	private Float stdevRst = 0.0f;
	private Float stdevNumConnections = 0.0f;
	private Float stdevPassiveOpen = 0.0f;
	private Float stdevActiveOpen = 0.0f;
	private Float stdevFailedCons = 0.0f;
	private Float stdevBytesSent = 0.0f;
	private Float stdevBytesReceived = 0.0f;

	/**
	 * This is a raw (non-delta) copy of the previous reading, used as the baseline for the next
	 * subtraction.
	 */
	private NetstatSystemStats lastMeasurement = new NetstatSystemStats();

	public FactMeasurementSystem(NetstatSystemStats netstatStat)
	{
		super();
		// The raw values copied here are replaced inside addEntry, whose first delta is taken
		// against a clone of this same reading.
		this.timeRecorded = netstatStat.timeRecorded;
		this.rst = netstatStat.rst;
		this.numConnections = netstatStat.numConnections;
		this.passiveOpens = netstatStat.passiveOpens;
		this.activeOpens = netstatStat.activeOpens;
		this.failedConns = netstatStat.failedConns;
		this.bytesSent = netstatStat.bytesSent;
		this.bytesReceived = netstatStat.bytesReceived;
		if (DEBUG)
		{
			LOGGER.info(netstatStat + "\n");
		}
		// addEntry changes netstatStat in place into a delta, so afterwards the caller's object no
		// longer holds the raw reading.
		addEntry(netstatStat);
	}

	@Override
	public void addEntry(NetstatSystemStats netstatStat)
	{
		// Clone before the subtraction below mutates netstatStat, so that the raw values survive
		// to become the next baseline.
		NetstatSystemStats tmp = netstatStat.clone();
		int size = this.entryList.size();
		// With an empty list there is no earlier reading, so this reading is measured against its
		// own clone.
		if (size == 0)
			lastMeasurement = tmp;

		// Evicting the oldest entry before the add keeps the list at maxNumEntries when it is
		// filled through addEntry: with maxNumEntries 5, the sixth reading drops the first and the
		// size stays 5. windowFull is set on the first eviction.
		if (size == this.maxNumEntries)
		{
			this.entryList.removeFirst();
			windowFull = true;
		}

		/**
		 * The original netstat values are kept in tmp; the entry itself is
		 * turned into the delta against the previous measurement
		 * */
		if (lastMeasurement.bytesReceived != -1L)
		{
			// Each counter becomes the current value minus the previous raw value; for example,
			// bytesSent of 10500 after a baseline of 9000 becomes 1500. A counter that dropped
			// gives a negative delta, and timeRecorded is left raw for the span calculations.
			netstatStat.rst -= lastMeasurement.rst;
			netstatStat.numConnections -= lastMeasurement.numConnections;
			netstatStat.passiveOpens -= lastMeasurement.passiveOpens;
			netstatStat.activeOpens -= lastMeasurement.activeOpens;
			netstatStat.failedConns -= lastMeasurement.failedConns;
			netstatStat.bytesSent -= lastMeasurement.bytesSent;
			netstatStat.bytesReceived -= lastMeasurement.bytesReceived;
		} else
		{
			// This branch is reached when the baseline's bytesReceived is -1, the same sentinel
			// the fields here start with; such a baseline counts as no prior reading, so every
			// counter delta is zero.
			netstatStat.rst = 0;
			netstatStat.numConnections = 0;
			netstatStat.passiveOpens = 0;
			netstatStat.activeOpens = 0;
			netstatStat.failedConns = 0;
			netstatStat.bytesSent = 0L;
			netstatStat.bytesReceived = 0L;
		}

		// The delta is stored first, and only then does the raw clone replace the baseline, so the
		// next reading is subtracted from this one's raw values.
		updateAll(netstatStat);
		lastMeasurement = tmp;
		updateTimeStamp();
	}

	@Override
	public void updateAll(NetstatSystemStats netstatStat)
	{
		// For positive maxNumEntries, entries that arrive only through addEntry never push the
		// list past maxNumEntries, so this cap of three times that size only takes effect for
		// direct calls.
		if (this.entryList.size() == this.maxNumEntries * 3)
			this.entryList.removeFirst();

		this.entryList.add(netstatStat);

		this.timeRecorded = netstatStat.timeRecorded;
		this.rst = netstatStat.rst;
		this.numConnections = netstatStat.numConnections;
		this.passiveOpens = netstatStat.passiveOpens;
		this.activeOpens = netstatStat.activeOpens;
		this.failedConns = netstatStat.failedConns;
		// Only the byte counts are clamped at zero: a drop in a byte counter is reported as 0,
		// while the other counters may go negative.
		this.bytesSent = netstatStat.bytesSent >= 0 ? netstatStat.bytesSent : 0;
		this.bytesReceived = netstatStat.bytesReceived >= 0 ? netstatStat.bytesReceived
				: 0;

		// This check always passes, because an entry was just added above.
		if (this.entryList.size() > 0)
		{
			// Integer division truncates, so entries at 1000 and 13999 give a long span of 12
			// rather than 12.999.
			this.longDeltaTime = (this.entryList.get(this.entryList.size() - 1).timeRecorded - this.entryList
					.get(0).timeRecorded) / 1000;
			int lastIndex = this.entryList.size() - 1;
			// With a single entry both indexes point at it, so shortDeltaTime is 0 and the short
			// rates fall back to 1.
			int fistIndex = this.entryList.size() > 1 ? lastIndex - 1 : lastIndex;
			this.shortDeltaTime = (this.entryList.get(lastIndex).timeRecorded - this.entryList
					.get(fistIndex).timeRecorded) / 1000;
		}

		// The statistics are recomputed from the whole list on every update, so their cost grows
		// with the list length.
		updateDynamic();
		if (DEBUG)
		{
			// The debug output lists every stored delta with its raw timestamp, followed by the
			// current averages.
			StringBuilder sb = new StringBuilder();
			sb.append("MEASUREMENT: FactMeasurementSystem");
			for (int i = 0; i < entryList.size(); i++)
			{
				sb.append(entryList.get(i).timeRecorded + " RST "
						+ entryList.get(i).rst + " numConnections: "
						+ entryList.get(i).numConnections + " passiveOpens: "
						+ entryList.get(i).passiveOpens + " activeOpens: "
						+ entryList.get(i).activeOpens + " bytesSent: "
						+ entryList.get(i).bytesSent + " bytesReceived: "
						+ entryList.get(i).bytesReceived + "\n");
			}
			sb.append("avgRST: " + averageRst + " avgNunConn: " + averageNumConnections
					+ " avgPassiveOpens: " + averagePassiveOpen + " avgActiveOpens: "
					+ averageActiveOpen + " averageBytesSent: " + averageBytesSent
					+ " averageBytesRecieved " + averageBytesReceived + "\n");
			LOGGER.info(sb.toString());
		}
	}

	public long getTimeRecorded()
	{
		return timeRecorded;
	}

	public int getRst()
	{
		return rst;
	}

	public int getNumConnections()
	{
		return numConnections;
	}

	public int getPassiveOpens()
	{
		return passiveOpens;
	}

	public int getActiveOpens()
	{
		return activeOpens;
	}

	public int getFailedConns()
	{
		return failedConns;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	public long getBytesReceived()
	{
		return bytesReceived;
	}

	public long getShortDeltaTime()
	{
		return shortDeltaTime;
	}

	public long getLongDeltaTime()
	{
		return longDeltaTime;
	}

	public Float getAverageRst()
	{
		return averageRst;
	}

	public Float getAverageNumConnections()
	{
		return averageNumConnections;
	}

	public Float getAveragePassiveOpen()
	{
		return averagePassiveOpen;
	}

	public Float getAverageActiveOpen()
	{
		return averageActiveOpen;
	}

	public Float getAverageFailedCons()
	{
		return averageFailedCons;
	}

	public Float getAverageBytesSent()
	{
		return averageBytesSent;
	}

	public Float getAverageBytesReceived()
	{
		return averageBytesReceived;
	}

	public Float getStdevRst()
	{
		return stdevRst;
	}

	public Float getStdevNumConnections()
	{
		return stdevNumConnections;
	}

	public Float getStdevPassiveOpen()
	{
		return stdevPassiveOpen;
	}

	public Float getStdevActiveOpen()
	{
		return stdevActiveOpen;
	}

	public Float getStdevFailedCons()
	{
		return stdevFailedCons;
	}

	public Float getStdevBytesSent()
	{
		return stdevBytesSent;
	}

	public Float getStdevBytesReceived()
	{
		return stdevBytesReceived;
	}

	/**
	 * The boxed parameters are unboxed on assignment, so passing null to these setters throws
	 * NullPointerException.
	 */
	public void setTimeRecorded(Long timeRecorded)
	{
		this.timeRecorded = timeRecorded;
	}

	public void setRst(Integer rst)
	{
		this.rst = rst;
	}

	public void setNumConnections(Integer numConnections)
	{
		this.numConnections = numConnections;
	}

	public void setPassiveOpens(Integer passiveOpens)
	{
		this.passiveOpens = passiveOpens;
	}

	public void setActiveOpens(Integer activeOpens)
	{
		this.activeOpens = activeOpens;
	}

	public void setFailedConns(Integer failedConns)
	{
		this.failedConns = failedConns;
	}

	public void setBytesSent(Long bytesSent)
	{
		this.bytesSent = bytesSent;
	}

	public void setBytesReceived(Long bytesReceived)
	{
		this.bytesReceived = bytesReceived;
	}

	/**
	 * The float argument is autoboxed into the Float field; the value lasts only until the next
	 * updateAll, which recomputes every average and deviation.
	 */
	public void setAverageRst(float averageRst)
	{
		this.averageRst = averageRst;
	}

	public void setAverageNumConnections(float averageNumConnections)
	{
		this.averageNumConnections = averageNumConnections;
	}

	public void setAveragePassiveOpen(float averagePassiveOpen)
	{
		this.averagePassiveOpen = averagePassiveOpen;
	}

	public void setAverageActiveOpen(float averageActiveOpen)
	{
		this.averageActiveOpen = averageActiveOpen;
	}

	public void setAverageFailedCons(float averageFailedCons)
	{
		this.averageFailedCons = averageFailedCons;
	}

	public void setAverageBytesSent(float averageBytesSent)
	{
		this.averageBytesSent = averageBytesSent;
	}

	public void setAverageBytesReceived(float averageBytesReceived)
	{
		this.averageBytesReceived = averageBytesReceived;
	}

	public void setStdevRst(float stdevRst)
	{
		this.stdevRst = stdevRst;
	}

	public void setStdevNumConnections(float stdevNumConnections)
	{
		this.stdevNumConnections = stdevNumConnections;
	}

	public void setStdevPassiveOpen(float stdevPassiveOpen)
	{
		this.stdevPassiveOpen = stdevPassiveOpen;
	}

	public void setStdevActiveOpen(float stdevActiveOpen)
	{
		this.stdevActiveOpen = stdevActiveOpen;
	}

	public void setStdevFailedCons(float stdevFailedCons)
	{
		this.stdevFailedCons = stdevFailedCons;
	}

	public void setStdevBytesSent(float stdevBytesSent)
	{
		this.stdevBytesSent = stdevBytesSent;
	}

	public void setStdevBytesReceived(float stdevBytesReceived)
	{
		this.stdevBytesReceived = stdevBytesReceived;
	}

	/**
	 * This uses the newest clamped bytesSent delta over the span of the last two entries. The
	 * division is between two longs, so the fraction is lost before widening to float: 1501 bytes
	 * over 2 gives 750.0. A zero span, as with a single entry, returns 1.
	 */
	public float getShortDeltaAverageUploadRate()
	{
		return this.getShortDeltaTime() != 0 ? this.getBytesSent()
				/ this.getShortDeltaTime() : 1;
	}

	public float getLongDeltaAverageUploadRate()
	{
		// The window total (mean bytes per entry times entries) over the whole window span. For
		// example, 4 entries with a mean of 600 over 12 s give 200.0.
		return this.getLongDeltaTime() != 0 ? this.getAverageBytesSent() * this.entryList.size()
				/ this.getLongDeltaTime() : 1;
	}

	public float getShortDeltaAverageDownloadRate()
	{
		// This is the same long division applied to bytesReceived; for example, 3001 over 4 gives
		// 750.0, and a zero span returns 1.
		return this.getShortDeltaTime() != 0 ? this.getBytesReceived()
				/ this.getShortDeltaTime() : 1;
	}

	public float getLongDeltaAverageDownloadRate()
	{
		// Unlike the short rates, the Float average keeps this arithmetic in floating point, so no
		// fraction is lost; a zero long span returns 1.
		return this.getLongDeltaTime() != 0 ? this.getAverageBytesReceived() * this.entryList.size()
				/ this.getLongDeltaTime() : 1;
	}

	private void updateDynamic()
	{
		// Two passes run over the list: the first sums each counter to get the means, and the
		// second sums squared deviations from those means. size is at least 1 here because
		// updateAll adds an entry before calling, so no division is by zero.
		int size = this.entryList.size();
		int startIndex = 0;

		int sumRst = 0;
		int sumNumConnections = 0;
		int sumPassiveOpen = 0;
		int sumActiveOpen = 0;
		int sumFailedCons = 0;
		long sumBytesSent = 0L;
		long sumBytesReceived = 0L;

		for (int i = startIndex; i < size; i++)
		{
			NetstatSystemStats netstatStat = entryList.get(i);
			sumRst += netstatStat.rst;
			sumNumConnections += netstatStat.numConnections;
			sumPassiveOpen += netstatStat.passiveOpens;
			sumActiveOpen += netstatStat.activeOpens;
			sumFailedCons += netstatStat.failedConns;
			sumBytesSent += netstatStat.bytesSent;
			sumBytesReceived += netstatStat.bytesReceived;
		}
		// These locals shadow the fields of the same names; the fields are written only at the
		// end, after the deviations are known.
		float averageRst = (float) sumRst / size;
		float averageNumConnections = (float) sumNumConnections / size;
		float averagePassiveOpen = (float) sumPassiveOpen / size;
		float averageActiveOpen = (float) sumActiveOpen / size;
		float averageFailedCons = (float) sumFailedCons / size;
		float averageBytesSent = (float) sumBytesSent / size;
		float averageBytesReceived = (float) sumBytesReceived / size;

		float sdqDevSumRst = 0.0f;
		float sdqDevSumNumConnections = 0.0f;
		float sdqDevSumPassiveOpen = 0.0f;
		float sdqDevSumActiveOpen = 0.0f;
		float sdqDevSumFailedCons = 0.0f;
		float sdqDevSumBytesSent = 0.0f;
		float sdqDevSumBytesReceived = 0.0f;

		for (int i = startIndex; i < size; i++)
		{
			NetstatSystemStats netstatStat = entryList.get(i);
			sdqDevSumRst += Math.pow(averageRst - netstatStat.rst, 2);
			sdqDevSumNumConnections += Math.pow(averageNumConnections
					- netstatStat.numConnections, 2);
			sdqDevSumPassiveOpen += Math.pow(averagePassiveOpen - netstatStat.passiveOpens,
					2);
			sdqDevSumActiveOpen += Math.pow(averageActiveOpen - netstatStat.activeOpens,
					2);
			sdqDevSumFailedCons += Math.pow(averageFailedCons - netstatStat.failedConns, 2);
			sdqDevSumBytesSent += Math.pow(averageBytesSent - netstatStat.bytesSent, 2);
			sdqDevSumBytesReceived += Math.pow(averageBytesReceived
					- netstatStat.bytesReceived, 2);
		}
		// Dividing by size rather than size - 1 gives the population form. For example, rst deltas
		// of 2 and 4 give a mean of 3, squared deviations of 1 and 1, and sqrt(2 / 2) = 1; a
		// single entry gives 0.
		stdevRst = (float) Math.sqrt(sdqDevSumRst / size);
		stdevNumConnections = (float) Math.sqrt(sdqDevSumNumConnections / size);
		stdevPassiveOpen = (float) Math.sqrt(sdqDevSumPassiveOpen / size);
		stdevActiveOpen = (float) Math.sqrt(sdqDevSumActiveOpen / size);
		stdevFailedCons = (float) Math.sqrt(sdqDevSumFailedCons / size);
		stdevBytesSent = (float) Math.sqrt(sdqDevSumBytesSent / size);
		stdevBytesReceived = (float) Math.sqrt(sdqDevSumBytesReceived / size);

		// The averages are recomputed from the sums instead of copied from the locals, which gives
		// the same values.
		this.averageRst = (float) sumRst / size;
		this.averageNumConnections = (float) sumNumConnections / size;
		this.averagePassiveOpen = (float) sumPassiveOpen / size;
		this.averageActiveOpen = (float) sumActiveOpen / size;
		this.averageFailedCons = (float) sumFailedCons / size;
		this.averageBytesSent = (float) sumBytesSent / size;
		this.averageBytesReceived = (float) sumBytesReceived / size;
	}
}
