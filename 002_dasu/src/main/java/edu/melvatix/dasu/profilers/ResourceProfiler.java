/*
 * Samples per-thread CPU time and heap usage in a loop and unloads the client when the threads
 * matched by the name filters use too much. run() waits until about 60 seconds of uptime have
 * passed. After that, each cycle calls updateCurrentCpuUsage, which calls updateCpuTime to feed a
 * ThreadCpuInfo per live thread, and updateMemoryUsage. It then averages the matched threads'
 * share over the last window and calls initiateShutdown when a limit is passed. The outer loop and
 * the inner class both read the bounded LinkedList histories and upTime/prevUpTime, so upTime must
 * be refreshed before sampling and prevUpTime moved only after. The getters return -1 when nothing
 * has been recorded, and debug logs per-thread figures and publishes plots.
 */
package edu.melvatix.dasu.profilers;

import com.sun.management.OperatingSystemMXBean;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.ui.LinePlot;
import edu.melvatix.dasu.util.logging.Logging;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class ResourceProfiler implements Runnable {
	/** time interval between collecting new performance data, in seconds */
	protected long profileInterval = -1;
	/** time to consider for computing average cpu utilization, in seconds */
	protected long limitUtilizationInterval = 120;
	/** maximum allowed CPU utilization, range is [0,1], shutdown triggered if average usage over the limit utilization interval exceeds it */
	protected float maxAllowedUtilization = (float) 0.4;
	/** total number of time entries to store per thread */
	protected long maxNumTimeEntriesPerThread = -1;
	/** threads whose names match any of the filters are counted as Dasu threads */
	protected List<String> threadNameFilter = new LinkedList<String>();
	/** total physical memory in the system, in MB */
	protected long totalPhysicalMemory = -1;

	/**
	 * Volatile so that stop(), called from another thread, is seen by the run loop. run sets it to
	 * true when it starts, so a stop before that point has no effect.
	 */
	protected volatile boolean active = false;

	/**
	 * Keyed by thread id. Entries are added in updateCpuTime and pruned in cleanList.
	 */
	protected Hashtable<Long, ThreadCpuInfo> threadIdsMap = new Hashtable<Long, ThreadCpuInfo>();
	/**
	 * Maps a lower-cased thread name to the id of the last thread seen with that name. cleanList
	 * never prunes it.
	 */
	protected Hashtable<String, Long> threadNamesToIds = new Hashtable<String, Long>();
	
	/**
	 * Percent series, one entry per cycle. It is kept index-aligned with dasuCpuUsage and
	 * timeAxis.
	 */
	protected LinkedList<Float> jvmCpuUsage = new LinkedList<Float>();
	protected LinkedList<Float> dasuCpuUsage = new LinkedList<Float>();
	
	/**
	 * Sample times in epoch milliseconds, shared as the x axis of all plots.
	 */
	protected LinkedList<Long> timeAxis = new LinkedList<Long>();
	protected LinkedList<Long> totalMemoryUsage= new LinkedList<Long>();
	
	protected ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	/**
	 * Wall-clock millis of the last cleanList run.
	 */
	protected long prevUpdate = System.currentTimeMillis();
	protected long prevUIUpdate = System.currentTimeMillis();

	/**
	 * Origin for getUptime.
	 */
	protected long startTime = System.nanoTime();
	/**
	 * Uptime in nanoseconds at the previous CPU sample. Its start value is startTime, not zero.
	 */
	protected long prevUpTime = startTime;
	protected long upTime = 0;
	
	/**
	 * Nanoseconds per second. It unboxes in upTime / NANO, giving whole seconds by long division.
	 */
	private final Integer NANO = 1000000000;
	/**
	 * Ids of threads that once exceeded the debug threshold. Nothing removes them.
	 */
	protected HashSet<Long> toPlot = new HashSet<Long>();

	/** 
	 * @param profileInterval interval between samples, in seconds
	 * @param limitUtilizationInterval averaging window, in seconds (at least 120)
	 * @param maxAllowedCpuUtilization maximum allowed utilization in [0,1] (at most 0.4)
	 * @param threadNameFilterList lower-case name fragments identifying Dasu threads
	 */
	public ResourceProfiler(long profileInterval, long limitUtilizationInterval, float maxAllowedCpuUtilization, String[] threadNameFilterList) {
		this.profileInterval = profileInterval;
		// The window can only be lengthened: 60 becomes 120, while 300 stays 300.
		this.limitUtilizationInterval = (limitUtilizationInterval > this.limitUtilizationInterval) ? limitUtilizationInterval : this.limitUtilizationInterval;
		// The limit can only be tightened: 0.6 becomes 0.4, while 0.25 stays 0.25.
		this.maxAllowedUtilization = (maxAllowedCpuUtilization < this.maxAllowedUtilization) ? maxAllowedCpuUtilization : this.maxAllowedUtilization;
		// Filters are compared against lower-cased thread names without being lower-cased
		// themselves, so upper-case letters in a filter never match.
		this.threadNameFilter.addAll(Arrays.asList(threadNameFilterList));
		// Integer division on the clamped window, so profileInterval must not be zero. For
		// example, 120 s and 5 s give 2*120/5 = 48 entries, which is twice the averaging window.
		this.maxNumTimeEntriesPerThread = 2*this.limitUtilizationInterval/profileInterval;
	}

	/** 
	 * @return The list of memory usage in MB.
	 */
	public LinkedList<Long> getMemoryUsage() {
		return totalMemoryUsage;
	}

	/** 
	 * @return The average memory usage in MB.
	 */
	public Float getAverageMemoryUsageMB() {
		long usage = 0;
		for (long m : totalMemoryUsage) {
			usage+=m;
		}
		// With no samples this is 0f/0, which is NaN, so every comparison against it is false.
		return (float) usage / totalMemoryUsage.size();
	}

	/** 
	 * @return The average memory usage in percentage [0,1].
	 */
	public Float getAverageMemoryUsage() {
		// Fraction of physical memory, e.g. an average of 1024 MB on 8192 MB gives 0.125.
		// totalPhysicalMemory is -1 until run has read it.
		return (getAverageMemoryUsageMB() / totalPhysicalMemory);
	}

	private void updateMemoryUsage() {
		int mb = 1024*1024;
		Runtime runtime = Runtime.getRuntime();
		// Used heap is allocated minus free, truncated to whole MB. For example, 300 MB allocated
		// with 120.5 MB free gives 179.
		totalMemoryUsage.add((runtime.totalMemory() - runtime.freeMemory()) /mb);
		// Adding and then trimming keeps at most maxNumTimeEntriesPerThread entries.
		if (totalMemoryUsage.size() > maxNumTimeEntriesPerThread)
			totalMemoryUsage.pop();
	}

	public void run() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n*******\n");
		sb.append("limitUtilizationInterval: " + limitUtilizationInterval + " seconds\n");
		sb.append("profileInterval: " + profileInterval + " seconds\n");
		sb.append("maxAllowedCpuUtilization: " + maxAllowedUtilization + "\n");
		sb.append("*******\n");
		Logging.debug("PROFILER", sb.toString());
		// thread CPU time measurement is required for profiling
		if (threadBean.isThreadCpuTimeSupported() == false) {
			Logging.warn("ThreadCpuTime is not supportedd!!");
			ReportableFact rf = new ReportableFact("ErrorEvent");
			rf.getContentsMap().put("event", "ThreadCpuTime not supported!");
			commitReportableFact(rf);
			return;
		}
		try {
			// The cast needs the com.sun extension interface. On failure totalPhysicalMemory stays
			// -1, which turns off the memory check.
			OperatingSystemMXBean osBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			totalPhysicalMemory= osBean.getTotalPhysicalMemorySize()/1024/1024;
			Logging.debug("PROFILER", "totalPhysicalMemory: %d", totalPhysicalMemory);
		} catch (Exception e) {
			Logging.warn(e.getMessage());
			Logging.debug("PROFILER", "OperatingSystemMXBean is not supported!!");
			ReportableFact rf = new ReportableFact("ErrorEvent");
			rf.getContentsMap().put("event", "OperatingSystemMXBean not supported!");
			commitReportableFact(rf);
		}

		active = true;
		try {
			while(isActive()) {
				Long time = System.currentTimeMillis();

				// wait one minute since client start to update vuze cpu usage
				if (upTime / NANO > 60) {

					try {
						// A failed sample is printed and the loop continues with the next cycle.
						updateCurrentCpuUsage(time); // cpu of JVM and Dasu
						updateMemoryUsage();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Dead threads are pruned at most once every 5 seconds, not on every cycle.
					if (System.currentTimeMillis() - prevUpdate > 5000) {
						cleanList(); // remove dead threads reference
						prevUpdate = System.currentTimeMillis();
					}

					/*** compute average Dasu CPU utilization over the last window of
					 *** limitUtilizationInterval seconds ***/
					int numEntries = new Long(this.limitUtilizationInterval/this.profileInterval).intValue();
					// For example, 120 s / 5 s gives 24 entries. The check waits for more than 24
					// samples, then averages the newest 24.
					if (dasuCpuUsage.size() > numEntries) {
						float sum = 0;
						// Walks backward from the newest sample.
						for (int i=dasuCpuUsage.size()-1; i >= dasuCpuUsage.size()-numEntries; i--) {
							sum+=dasuCpuUsage.get(i);
						}
						float usage = sum / numEntries;
						// usage is in percent, the same unit as the dasuCpuUsage entries.
						if (cpuExceededMaxAllowedUtiliation(usage)) {
							Logging.error("PROFILER: Dasu CPU utilization exceeded predefined limit, unloading... " +
									"usage: " + usage + ", limit: " + maxAllowedUtilization);
							Logging.error("PROFILER: dasuCpuUsage: " + dasuCpuUsage);
							initiateShutdown("Dasu CPU utilization exceeded predefined limit");
						}

						// check if consuming too much memory
						if (memoryExceededMaxAllowedUtiliation()) {
							Logging.error("PROFILER: Dasu Memory utilization exceeded predefined limit, unloading...");
							initiateShutdown("Dasu Memory utilization exceeded predefined limit");
						}
					}
				} else {
					Logging.debug("PROFILER", "client uptime: %d seconds, wait to start profiling...", upTime / NANO);
					this.upTime = getUptime();
				}
				// Sleeps profileInterval seconds, so stop() takes effect within one interval.
				Thread.sleep(1000*profileInterval); // sleep for certain time before checking again
			}
		} catch (InterruptedException iex) {
			// An interrupt ends the loop by throwing an unchecked exception.
			Thread.interrupted();
			throw new RuntimeException("Profiler interrupted");
		}
	}

	/**
	 * @param usage in percentage
	 */
	protected boolean cpuExceededMaxAllowedUtiliation(float usage) {
		// The limit is a fraction, so it is scaled to percent: 0.4 becomes 40, and an average of
		// 45.2 returns true.
		if (usage > maxAllowedUtilization*100)
			return true;
		return false;
	}

	protected boolean memoryExceededMaxAllowedUtiliation() {
		// allow up to twice the allowed fraction of physical memory, measured on the average usage
		if (totalPhysicalMemory == -1 )
			return false;
		// For example, 8192 MB * 0.4 * 2 = 6553.6 MB is the highest allowed average.
		if (getAverageMemoryUsageMB() > totalPhysicalMemory*maxAllowedUtilization*2)
			return true;
		return false;
	}

	protected void initiateShutdown(String reason) {
		ReportableFact rf = new ReportableFact("WatchdogTimer");
		// Attaches the full CPU and memory histories so the report shows what led to the shutdown.
		rf.getContentsMap().put("jvmCpuUsage", getJvmCpuUsageList());
		rf.getContentsMap().put("dasuCpuUsageList", getDasuCpuUsage());
		rf.getContentsMap().put("dasuMemoryUsageList", getMemoryUsage());
		rf.getContentsMap().put("report", "DasuShutdown");
		rf.getContentsMap().put("reason", reason);
		// These two values come from the configuration, not from this instance's clamped fields,
		// so they can differ from the values actually used.
		rf.getContentsMap().put("profileInterval", DasuConfiguration.getInstance().getResourceProfilerRecordInterval());
		rf.getContentsMap().put("limitUtilizationInterval", DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval());
		rf.getContentsMap().put("maxAllowedCpuUtilization", maxAllowedUtilization*100);
		rf.getContentsMap().put("maxAllowedMemoryUtilization", totalPhysicalMemory*maxAllowedUtilization*2);
		commitReportableFact(rf);
		// The fact is committed before the unload is triggered.
		Main.dasuUnload();
	}

	protected void commitReportableFact(ReportableFact rf) {
		Statistics.getInstance().addReportableFact(rf);
	}

	/**
	 * retainAll on the keySet view deletes the Hashtable entries of threads the ThreadMXBean no
	 * longer lists as live.
	 */
	private void cleanList() {
		HashSet<Long> activeThreads = new HashSet<Long>();
		// get all active thread Ids
		for (long t : threadBean.getAllThreadIds()) 
			activeThreads.add(t);
		// remove  inactive thread Ids
		threadIdsMap.keySet().retainAll(activeThreads);
	}
	/**
	 * Aligns one thread's usage series to the shared timeAxis. A time with no matching sample, for
	 * example before the thread started or after its entries rotated out, becomes 0.
	 */
	private LinkedList<Float> fillPlotGap(ThreadCpuInfo tInfo, LinkedList<Long> timeAxis) {
		LinkedList<Long> timeStamp = tInfo.getTimeStamp();
		LinkedList<Float> vals = tInfo.getCpuUsageList();
		LinkedList<Float> ret = new LinkedList<Float>();
		for (Long l : timeAxis) {
			int index = timeStamp.indexOf(l);
			if (index != -1)
				ret.add(vals.get(index));
			else 
				ret.add((float)0);
		}
		return ret;
	}
	private void updateCurrentCpuUsage(long time) {
		// upTime must be updated before updateCpuTime, because each ThreadCpuInfo reads it while
		// deriving its usage.
		this.upTime = getUptime(); // in nanoseconds
		updateCpuTime(time);
		long elapsedCpuTimeTotal = 0; // in nanoseconds
		long elapsedCpuTimeDasu = 0; // in nanoseconds
		// Wall time in nanoseconds since the previous sample, used as the denominator for both
		// percentages.
		long elapsedTime = upTime - prevUpTime;

		// Sums only when prevUpTime is positive and uptime has moved past it. Otherwise both
		// totals stay 0.
		if (prevUpTime > 0 && upTime > prevUpTime) { // not first time
			for (Long threadId : threadIdsMap.keySet()) {
				// Each thread contributes only the CPU time between its last two samples, and only
				// if it was sampled at this exact time.
				elapsedCpuTimeTotal += threadIdsMap.get(threadId).getElapsedCpuTime(time);
				boolean filter = true;
				for (String threadFilter : threadNameFilter) {
					if (threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains(threadFilter)) {
						filter = false;
					}
				}
				// With no filters, every thread counts as a Dasu thread, so the two series are
				// equal.
				if (threadNameFilter.size() == 0 || filter == false) {
					elapsedCpuTimeDasu += threadIdsMap.get(threadId).getElapsedCpuTime(time);
				}
			}
		}

		// circular buffer
		if (jvmCpuUsage.size() > maxNumTimeEntriesPerThread) {
			jvmCpuUsage.pop();
			dasuCpuUsage.pop();
			timeAxis.pop();
		}

		// in percentage
		float totalCpuUsage =  ((float) elapsedCpuTimeTotal / elapsedTime) * 100;
		jvmCpuUsage.add(totalCpuUsage);
		
		float dasuTotalCpuUsage = ((float) elapsedCpuTimeDasu / elapsedTime) * 100;
		dasuCpuUsage.add(dasuTotalCpuUsage); 
		
		// Moved only after every thread's usage has been derived from the old value.
		prevUpTime = upTime;
	}
	private HashMap<Long, Thread> getAllThreads() {

		HashMap<Long, Thread> ret = new HashMap<Long, Thread>();

		// Climbs to the root group so that enumerate reaches every thread in the JVM.
		ThreadGroup rootGroup = Thread.currentThread( ).getThreadGroup( );
		ThreadGroup parentGroup;
		while ( ( parentGroup = rootGroup.getParent( ) ) != null ) {
			rootGroup = parentGroup;
		}

		Thread[] threads = new Thread[ rootGroup.activeCount() ];
		// enumerate drops threads that do not fit. A full array means some may be missing, so the
		// array is doubled and the enumeration retried.
		while ( rootGroup.enumerate( threads, true ) == threads.length ) {
			threads = new Thread[ threads.length * 2 ];
		}

		for ( Thread t : threads ) {
			if( t != null)
				ret.put(t.getId(), t);
		}

		return ret;

	}
	private void updateCpuTime(Long time) {

		timeAxis.add(time);

		HashMap<Long, Thread> threads = getAllThreads();
		for (long threadId : threads.keySet()) {
			if (threadId != -1)  {
				// A first-seen thread gets a tracker, and its name takes over any earlier thread's
				// entry with the same name.
				if (!threadIdsMap.containsKey(threadId)) {
					threadIdsMap.put(threadId, new ThreadCpuInfo(threadId, threads.get(threadId))); 
					threadNamesToIds.put(threadIdsMap.get(threadId).getThread().getName().toLowerCase(), threadId);
				}
				// Stores the thread's cumulative CPU nanoseconds, stamped with this cycle's time.
				threadIdsMap.get(threadId).addCpuTime(threadBean.getThreadCpuTime(threadId), time);
			}
		}
	}

	/**
	 * Holds one thread's sample history. It reads the outer upTime, prevUpTime and
	 * maxNumTimeEntriesPerThread.
	 */
	private class ThreadCpuInfo {

		/**
		 * cpuTime and cpuTimeTimeStamp are parallel raw samples. cpuUsage and cpuUsageTimeStamp
		 * are parallel derived percentages.
		 */
		LinkedList<Long> cpuTime = new LinkedList<Long>();
		LinkedList<Long> cpuTimeTimeStamp = new LinkedList<Long>();
		LinkedList<Float> cpuUsage = new LinkedList<Float>();
		LinkedList<Long> cpuUsageTimeStamp = new LinkedList<Long>();
		Thread thread;

		public ThreadCpuInfo(long id, Thread t) {
			thread = t;
		}

		public void addCpuTime(Long ctime, Long time) {

			// Popping when the list is exactly full and before adding caps it at
			// maxNumTimeEntriesPerThread.
			if (cpuTime.size() == maxNumTimeEntriesPerThread) {// circular buffer
				cpuTime.pop();
				cpuTimeTimeStamp.pop();
			}

			cpuTime.add(ctime);
			cpuTimeTimeStamp.add(time);
			// Derives a usage entry from the two newest raw samples.
			updateCpuUsage();
		}

		private Thread getThread() {
			return thread;
		}

		/**
		 * Returns the CPU nanoseconds between the sample at timeStamp and the one before it, or 0
		 * without a match or with fewer than two samples.
		 */
		private long getElapsedCpuTime(long timeStamp) {
			if (cpuTimeTimeStamp.size() > 1) {
				int index = -1;
				// Checks the newest sample first, the usual case, before a linear search.
				if (cpuTimeTimeStamp.get(cpuTimeTimeStamp.size()-1).equals(timeStamp)) {
					index = cpuTimeTimeStamp.size()-1;
				} else {
					index = cpuTimeTimeStamp.indexOf(timeStamp);
				}
				if (index != -1) {
					return cpuTime.get(index) - cpuTime.get(index-1);
				}
			}
			return 0;
		}

		/**
		 * Returns the usage recorded at exactly timeStamp, or 0 if none.
		 */
		private float getCpuUsage(Long timeStamp) {
			if (cpuUsageTimeStamp.size() > 0) {
				int index = -1;
				if (cpuUsageTimeStamp.get(cpuUsageTimeStamp.size()-1).equals(timeStamp)) {
					index = cpuUsageTimeStamp.size()-1;
				} else {
					index = cpuUsageTimeStamp.indexOf(timeStamp);
				}
				if (index != -1) {
					return cpuUsage.get(index);
				}
			}
			return 0;
		}

		public LinkedList<Float> getCpuUsageList() {
			return cpuUsage;
		}
		public LinkedList<Long> getTimeStamp() {
			return cpuUsageTimeStamp;
		}
		private boolean updateCpuUsage() {
			// Uses the outer fields, so it is only correct between the upTime refresh and the
			// prevUpTime update in updateCurrentCpuUsage.
			long elapsedTime = upTime - prevUpTime; // in nanoseconds
			if ( prevUpTime > 0 && upTime > prevUpTime) { // not first time
				if (cpuTime.size() > 1) {
					int lastIndex = cpuTime.size()-1;
					long elapsedCpuTime = cpuTime.get(lastIndex) - cpuTime.get(lastIndex-1);
					if (cpuUsage.size() == maxNumTimeEntriesPerThread) { // circular buffer
						cpuUsage.pop();
						cpuUsageTimeStamp.pop();
					}
					// in percentage
					float usage = ((float) elapsedCpuTime / elapsedTime) * 100;
					cpuUsage.add(usage);
					// Stamped with the raw sample's time so that fillPlotGap and getCpuUsage can
					// match it against timeAxis.
					cpuUsageTimeStamp.add(cpuTimeTimeStamp.get(lastIndex));
					return true;
				}
			}
			return false;
		}

	}

	public long getUptime() {
		// Nanoseconds since construction, not since run started.
		return System.nanoTime() - startTime;
	}

	public void stop() {
		Logging.debug("STOP", "stopping ResourceProfiler...");
		this.active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** 
	 * @return the latest Dasu CPU usage in percent, or -1 if none recorded
	 */
	public float getDasuCpuUsage() {
		// -1 marks that no sample exists yet.
		if (dasuCpuUsage.size() > 0)
			return dasuCpuUsage.getLast();
		else
			return (float) -1;
	}

	public LinkedList<Float> getJvmCpuUsageList() {
		return jvmCpuUsage;
	}
	
	public float getJvmCpuUsage() {
		if (jvmCpuUsage.size() > 0)
			return jvmCpuUsage.getLast();
		else
			return (float) -1;
	}

	/**
	 * Returns the thread's latest usage in percent, or -1 if it is untracked or has no derived
	 * value yet.
	 */
	public float getCpuUsage(Long threadId) {
		if (threadIdsMap.containsKey(threadId) && threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
			return threadIdsMap.get(threadId).getCpuUsageList().getLast();
		} else {
			return (float) -1;
		}
	}
	public float getCpuUsage(String threadName) {
		// The lookup is case-insensitive and resolves to the last thread seen with that name.
		if (threadNamesToIds.containsKey(threadName.toLowerCase())) {
			return getCpuUsage(threadNamesToIds.get(threadName.toLowerCase()));
		} else {
			return (float) -1;
		}
	}
	/**
	 * Needs at least one CPU sample, since getLast throws on an empty list. pct is a percent
	 * threshold compared with each thread's usage at time.
	 */
	public void debug(Long time, float pct)  {
		//debug stuff per thread

		StringBuilder sb = new StringBuilder();


		sb.append("\nPROFILER: client uptime: " + upTime / NANO + " seconds \n");
		sb.append("PROFILER: jvm " + jvmCpuUsage.getLast() + "%\n");
		sb.append("PROFILER: dasu: " + dasuCpuUsage.getLast() + "%\n");

		LinePlot plot5 = null;
		float reaper_cpu = 0;
		int reaper_count = 0;
		for (Long threadId : threadIdsMap.keySet()) {

			// plot 
			if (threadIdsMap.get(threadId).getCpuUsage(time) > pct ) {
				toPlot.add(threadId);
			}
			// Threads are listed when named like dasu, or for all threads when "dasu" is not among
			// the filters.
			if (threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains("dasu") || !threadNameFilter.contains("dasu")) {

				if (threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
					sb.append("PROFILER: *"+ threadIdsMap.get(threadId).getThread().getName() + ": "+ 
							threadIdsMap.get(threadId).getCpuUsageList().getLast() + "\n");
				}
			}
			// Sums the latest usage and counts the threads whose names contain reaper, ping or
			// trace.
			if (threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains("reaper")
					|| threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains("ping")
					|| threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains("trace")) {
				if (threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
					reaper_cpu+= (float) threadIdsMap.get(threadId).getCpuUsageList().getLast();
					reaper_count++;
				}
			}
			if (toPlot.contains(threadId)) {
				// Plots need more than 5 samples. The first thread creates the plot, and each
				// later thread adds a series to it.
				if (jvmCpuUsage.size() > 5) {
					String tname = threadIdsMap.get(threadId).getThread().getName(); 
					LinkedList<Float> signal = fillPlotGap(threadIdsMap.get(threadId), timeAxis);

					if (plot5 == null) {
						plot5 = 
								new LinePlot("resource.profiler.cpu.gt5.plot", tname , 
										timeAxis, signal, "(time)", "(utilization)", 1);
					} else {
						plot5.addSeries(tname,  signal);
					}
				}
			}
		}
		// Publishes at most every 15 seconds, and only when "dasu" is one of the filters.
		if (System.currentTimeMillis() - prevUIUpdate > 15000 && threadNameFilter.contains("dasu")) {
			if (plot5 != null) {
				DasuData.getInstance().update(plot5.getId(), plot5.generatePlot());
			}
			if (jvmCpuUsage.size() > 5) {
				LinePlot plot = 
						new LinePlot("resource.profiler.cpu.vuze.plot", "vuze" , 
								timeAxis, jvmCpuUsage , "(time)", "(utilization)", 1);
				plot.addSeries("dasu", dasuCpuUsage);
				DasuData.getInstance().update(plot.getId(), plot.generatePlot());
			}
			prevUIUpdate = System.currentTimeMillis();
		}
		sb.append("PROFILER: reaper: "+ reaper_cpu + "% count: " + reaper_count + "\n");
		sb.append("PROFILER: *******\n");

		Logging.debug("PROFILER", "%s",  sb.toString());

	}
}
