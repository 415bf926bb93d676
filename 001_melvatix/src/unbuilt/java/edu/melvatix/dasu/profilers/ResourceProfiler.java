/*
 * Samples each live JVM thread's CPU time and the process's used heap at a fixed interval, keeps
 * bounded histories, and starts unloading the client when averages pass set limits. run() drives
 * the work: once uptime passes 60 seconds, each pass calls updateCurrentCpuUsage, which calls
 * updateCpuTime, which feeds one ThreadCpuInfo per thread, and then calls updateMemoryUsage. About
 * every 5 seconds a pass also logs and plots through debug and prunes dead threads, sends
 * ResourceProfiler facts on the configured schedule, and compares averages with the limits.
 * ThreadCpuInfo reads the outer upTime and prevUpTime, so prevUpTime may only advance after every
 * thread in a pass has been sampled. The history lists and maps are returned by reference, not
 * copied.
 */
package edu.melvatix.dasu.profilers;

import com.sun.management.OperatingSystemMXBean;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.ui.LinePlot;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class implements an overall CPU resource profiler for the Vuze
 * Bittorrent client.
 */
public class ResourceProfiler implements Runnable {	
	/**
	 * Seconds between samples: run sleeps profileInterval * 1000 ms, and the constructor divides
	 * by it.
	 */
	protected long profileInterval = -1;
	/**
	 * Window in seconds for the CPU average. The constructor only raises it: passing 60 keeps 180,
	 * passing 300 gives 300.
	 */
	protected long limitUtilizationInterval = 180;
	/**
	 * Fraction compared against percent usage after multiplying by 100, and also the factor in the
	 * memory limit. The constructor only lowers it: passing .9 keeps .4, passing .2 gives .2.
	 */
	protected float maxAllowedUtilization = .4f;
	protected long maxNumTimeEntriesPerThread = -1;
	/**
	 * Entries are matched against lower-cased thread names exactly as given, so an entry with
	 * capital letters never matches.
	 */
	protected List<String> threadNameFilter = new LinkedList<String>();
	/**
	 * Physical memory in MB. It stays -1 until run reads it, and stays -1 if that read fails,
	 * which turns off the memory check.
	 */
	protected long totalPhysicalMemory = -1;
	/**
	 * Volatile so that stop() called from another thread is seen by the run loop.
	 */
	protected volatile boolean active = false;
	protected static Logger LOGGER = Logger
			.getLogger("edu.melvatix.dasu");

	/**
	 * Thread id to its sample history. Entries are added on first sight in updateCpuTime and
	 * removed by cleanList.
	 */
	protected Hashtable<Long, ThreadCpuInfo> threadIdsMap = new Hashtable<Long, ThreadCpuInfo>();
	/**
	 * Lower-cased name to id. A later thread with the same name replaces the earlier mapping.
	 */
	protected Hashtable<String, Long> threadNamesToIds = new Hashtable<String, Long>();
	protected LinkedList<Float> jvmCpuUsage = new LinkedList<Float>();
	protected LinkedList<Float> dasuCpuUsage = new LinkedList<Float>();
	/**
	 * Wall-clock ms of each pass, the shared x axis for plots. It is trimmed together with
	 * jvmCpuUsage and dasuCpuUsage.
	 */
	protected LinkedList<Long> timeAxis = new LinkedList<Long>();
	protected LinkedList<Long> totalMemoryUsage = new LinkedList<Long>();
	protected ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	protected long prevUpdate = System.currentTimeMillis();
	protected long prevUIUpdate = System.currentTimeMillis();
	protected long prevReportUpdate = System.currentTimeMillis();
	/**
	 * nanoTime base for getUptime. prevUpTime starts from this same value.
	 */
	protected long startTime = System.nanoTime();
	protected long prevUpTime = startTime;
	protected long upTime = 0;
	protected static boolean DEBUG = true;
	/**
	 * Divisor for turning nanosecond uptime into whole seconds through long division, e.g. 61.7e9
	 * / NANO = 61.
	 */
	private final Integer NANO = 1000000000; // ten to the 9th power

	/**
	 * Only ever added to by debug, so plotted threads accumulate across calls. sendReport builds
	 * its own local set instead.
	 */
	protected HashSet<Long> toPlot = new HashSet<Long>();

	public ResourceProfiler(long profileInterval, long limitUtilizationInterval,
			float maxAllowedCpuUtilization, String[] threadNameFilterList) {
		this.profileInterval = profileInterval;
		this.limitUtilizationInterval = (limitUtilizationInterval > this.limitUtilizationInterval) ? limitUtilizationInterval
				: this.limitUtilizationInterval;
		this.maxAllowedUtilization = (maxAllowedCpuUtilization < this.maxAllowedUtilization) ? maxAllowedCpuUtilization
				: this.maxAllowedUtilization;
		// Arrays.asList throws NullPointerException on a null array, so callers must pass at least
		// an empty array.
		this.threadNameFilter.addAll(Arrays.asList(threadNameFilterList));
		// Integer division on the clamped interval, e.g. 2 * 180 / 5 = 72 entries. A
		// profileInterval of 0 throws ArithmeticException.
		this.maxNumTimeEntriesPerThread = 2 * this.limitUtilizationInterval / profileInterval;
	}

	public LinkedList<Long> getMemoryUsage() {
		return totalMemoryUsage;
	}

	/**
	 * Average of the stored MB samples. An empty history gives NaN, because float 0/0 is NaN.
	 */
	public Float getAverageMemoryUsageMB() {
		long usage = 0;
		for (long m : totalMemoryUsage)
			usage += m;

		return (float) usage / (float) totalMemoryUsage.size();
	}

	public Float getAverageMemoryUsage() {
		// MB divided by MB, which gives a fraction. Before run has read physical memory, the
		// divisor is -1.
		return getAverageMemoryUsageMB() / totalPhysicalMemory;
	}

	/**
	 * In megabytes
	 */
	private void updateMemoryUsage() {
		// Used heap is total minus free, truncated to whole MB, e.g. 314572800 bytes becomes 300.
		int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime();
		totalMemoryUsage.add((runtime.totalMemory() - runtime.freeMemory()) / mb);
		// Drops the oldest sample after appending, so the history holds at most
		// maxNumTimeEntriesPerThread values.
		if (totalMemoryUsage.size() > maxNumTimeEntriesPerThread)
			totalMemoryUsage.pop();
	}

	public void run() {

		StringBuilder sb = new StringBuilder();
		sb.append("\n*******\n");
		sb.append("limitUtilizationInterval: " + limitUtilizationInterval + " seconds\n");
		sb.append("profileInterval: " + profileInterval + " seconds\n");
		sb.append("maxAllowedCpuUtilization: " + maxAllowedUtilization);
		sb.append("*******\n");
		String s = sb.toString();
		LOGGER.info("PROFILER: " + s);

		// checks whether CPU time measurment is supported
		if (!threadBean.isThreadCpuTimeSupported()) {
			LOGGER.info("PROFILER: ThreadCpuTime is not supported!!");
			ReportableFact rf = new ReportableFact("ErrorEvent");
			rf.addContentsObject("event", "ThreadCpuTime not supported!");
			commitReportableFact(rf);
			return;
		}

		// checks whether memory measurement is supported
		try {
			// The cast to the com.sun interface fails on JVMs whose bean is not that type. The
			// exception is caught, totalPhysicalMemory stays -1, and profiling continues without
			// the memory check.
			OperatingSystemMXBean osBean = (OperatingSystemMXBean) 
					ManagementFactory.getOperatingSystemMXBean();
			this.totalPhysicalMemory = (osBean.getTotalPhysicalMemorySize() / 1024 / 1024);
			LOGGER.info("PROFILER: totalPhysicalMemory: " + totalPhysicalMemory);
		} 
		catch (Exception e) {
			LOGGER.info("PROFILER: " + e.getMessage());
			LOGGER.info("PROFILER: OperatingSystemMXBean is not supported!!");
			ReportableFact rf = new ReportableFact("ErrorEvent");
			rf.addContentsObject("event", "OperatingSystemMXBean not supported!");
			commitReportableFact(rf);
		}

		// active becomes true only after the CPU-time check has passed.
		this.active = true;
		try {
			// The loop ends on client shutdown or after stop(). A stop takes effect only once the
			// current sleep finishes.
			while (!Main.isShuttingDown() && isActive()) {
				// This one timestamp keys every thread sample in the pass. The later lookups
				// getElapsedCpuTime(time) and getCpuUsage(time) find entries only through this
				// exact value. Until uptime passes 60 s, upTime is refreshed only in the else
				// branch.
				Long time = System.currentTimeMillis();

				// wait till client is fully initialized, then update cpu
				// measurements
				if ((upTime / NANO) > 60) {

					// A failing sample is printed and the pass goes on to reporting and the limit
					// checks.
					try {
						// profile cpu and memory
						updateCurrentCpuUsage(time);
						updateMemoryUsage();
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					// print the cpu usage graph
					if (DEBUG && (System.currentTimeMillis() - prevUpdate) > 5000)
						debug(time, 5);

					// send the cpu usage graph
					if (DasuConfiguration.getInstance().isResourceProfilerReportsEnabled()
							&& (System.currentTimeMillis() - prevReportUpdate) > 
							(DasuConfiguration.getInstance().getResourceProfilerReportTimeInterval() * 1000)) {
						// The report interval is configured in seconds and converted to ms above.
						// The limit is a fraction made into percent, e.g. 0.1 gives 10.
						sendReport(time,
								DasuConfiguration.getInstance().getResourceProfilerReportUtilizationLimit() * 100);
					}

					// debug's check above reads prevUpdate before it is reset here, so debug and
					// cleanList fire on the same pass, about every 5 seconds.
					if ((System.currentTimeMillis() - prevUpdate) > 5000) {
						cleanList();
						prevUpdate = System.currentTimeMillis();
					}

					// checks whether cpuUtilization goes above predefined limit
					int numEntries = new Long((long) (limitUtilizationInterval / profileInterval)).intValue();
					if (dasuCpuUsage.size() > numEntries) {

						float sum = 0;
						for (int i = dasuCpuUsage.size() - 1; i >= dasuCpuUsage.size() - numEntries; i--)
							sum += dasuCpuUsage.get(i);

						float usage = sum / numEntries;
						// For example, an average of 45 against the default 0.4 limit (40 percent)
						// starts the shutdown.
						if (cpuExceededMaxAllowedUtiliation(usage)) {
							LOGGER.severe("PROFILER: "
									+ "Dasu CPU utilization exceeded predefined limit, unloading... usage: " + usage
									+ ", limit: " + maxAllowedUtilization);
							LOGGER.severe("PROFILER: dasuCpuUsage: "+dasuCpuUsage);
							initiateShutdown("Dasu CPU utilization exceeded predefined limit");
						}

						// The memory check runs only inside this branch, so it waits for the same
						// number of CPU samples.
						if (memoryExceededMaxAllowedUtiliation()) {
							LOGGER.severe("PROFILER: Dasu Memory utilization exceeded predefined limit, unloading...");
							initiateShutdown("Dasu Memory utilization exceeded predefined limit");
						}

					}

				}
				else {
					if (DEBUG)
						LOGGER.info("PROFILER: client uptime: " + (upTime / NANO)
								+ " seconds, wait to start profiling...");
					upTime = getUptime();
				}
				Thread.sleep(profileInterval * 1000);
			}
		}
		catch (InterruptedException iex) {
			// Clears the interrupt flag, then ends the profiler thread with a RuntimeException.
			Thread.interrupted();
			throw new RuntimeException("Profiler interrupted");
		}
	}

	protected boolean cpuExceededMaxAllowedUtiliation(float usage) {
		// usage is in percent and the limit is a fraction, hence the * 100.
		if (usage > (maxAllowedUtilization * 100))
			return true;
		else
			return false;
	}

	protected boolean memoryExceededMaxAllowedUtiliation() {
		// For example, 8192 MB * 0.4 * 2 = 6553.6 MB of average used heap. A value of -1 means
		// memory was unreadable, and the check is skipped.
		if (totalPhysicalMemory != -1 && getAverageMemoryUsageMB() > (totalPhysicalMemory * maxAllowedUtilization * 2))
			return true;
		else
			return false;
	}

	/**
	 * Sends a utilization report first, then a WatchdogTimer fact with the histories of the
	 * profiler held by DasuManager, then starts the unload timer.
	 */
	protected void initiateShutdown(String reason) {
		sendReport(System.currentTimeMillis(),
				DasuConfiguration.getInstance().getResourceProfilerReportUtilizationLimit() * 100);

		// send usage stats
		ReportableFact rf = new ReportableFact("WatchdogTimer");
		rf.addContentsObject("jvmCpuUsage", DasuManager.getResourceProfiler().getJvmCpuUsageList());
		rf.addContentsObject("dasuCpuUsageList", DasuManager.getResourceProfiler().getDasuCpuUsageList());
		rf.addContentsObject("dasuMemoryUsageList", DasuManager.getResourceProfiler().getMemoryUsage());
		rf.addContentsObject("report", "DasuShutdown");
		rf.addContentsObject("reason", reason);
		rf.addContentsObject("profileInterval",
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval());
		rf.addContentsObject("limitUtilizationInterval",
				DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval());
		rf.addContentsObject("maxAllowedCpuUtilization", maxAllowedUtilization * 100);
		// The same formula used by memoryExceededMaxAllowedUtiliation, so the report shows the
		// limit that was crossed.
		rf.addContentsObject("maxAllowedMemoryUtilization", totalPhysicalMemory * maxAllowedUtilization * 2);
		commitReportableFact(rf);
		Main.startUnloadConfigTimer();
	}

	protected void commitReportableFact(ReportableFact rf) {
		Statistics.getInstance().addReportableFact(rf);
	}

	// removes not active thread id
	private void cleanList() {
		// Collects the ids the ThreadMXBean still reports. retainAll on the keySet view removes
		// dead threads from the map itself. threadNamesToIds is left as it is, so a name lookup
		// for a pruned thread returns -1.
		HashSet<Long> activeThreads = new HashSet<Long>();
		for (long t : threadBean.getAllThreadIds()) {
			activeThreads.add(t);
		}
		threadIdsMap.keySet().retainAll(activeThreads);
	}

	/**
	 * Aligns one thread's usage with the shared time axis and puts 0 where the thread has no
	 * sample. For example, axis [t1,t2,t3] and thread stamps [t2,t3] give [0,u2,u3].
	 */
	private LinkedList<Float> fillPlotGap(ThreadCpuInfo tInfo, LinkedList<Long> timeAxis) {
		LinkedList<Long> timeStamp = tInfo.getTimeStamp();
		LinkedList<Float> vals = tInfo.getCpuUsageList();
		LinkedList<Float> ret = new LinkedList<Float>();

		for (Long l : timeAxis) {
			// indexOf is a linear scan, so the cost is axis length times sample count.
			int index = timeStamp.indexOf(l);
			if (index != -1)
				ret.add(vals.get(index));
			else {
				ret.add((float) 0);
			}
		}

		return ret;
	}

	private void updateCurrentCpuUsage(long time) {
		// upTime must be fresh before updateCpuTime, because each ThreadCpuInfo.updateCpuUsage
		// call divides by upTime - prevUpTime.
		upTime = getUptime();
		updateCpuTime(time);
		long elapsedCpuTimeTotal = 0;
		long elapsedCpuTimeDasu = 0;
		long elapsedTime = upTime - prevUpTime;

		// The sums are built only when uptime has advanced. Otherwise both stay 0 and the appended
		// samples derive from zero CPU time.
		if (prevUpTime > 0 && upTime > prevUpTime) {
			for (Long threadId : threadIdsMap.keySet()) {

				// Each thread adds the CPU ns between its sample at this time and its previous
				// one. A thread with fewer than two samples adds 0.
				elapsedCpuTimeTotal += threadIdsMap.get(threadId).getElapsedCpuTime(time);
				// list of string to check if the thread should be filtered
				// or not
				boolean filter = true;
				// A thread counts toward dasu when its lower-cased name contains any filter entry.
				for (String threadFilter : threadNameFilter) {
					if (threadIdsMap.get(threadId).getThread().getName().toLowerCase()
							.contains(threadFilter)) {
						filter = false;
					}
				}
				// calculate aggregated cpu usage only for threads that are
				// not
				// blocked
				if (threadNameFilter.size() == 0 || !filter) {
					// With an empty filter every thread is counted, so the dasu and jvm series are
					// equal.
					elapsedCpuTimeDasu += threadIdsMap.get(threadId).getElapsedCpuTime(time);
				}
			}
		}

		// The lists are trimmed before appending and popped together, so they stay the same
		// length, at most maxNumTimeEntriesPerThread + 1.
		if (jvmCpuUsage.size() > maxNumTimeEntriesPerThread) {
			jvmCpuUsage.pop();
			dasuCpuUsage.pop();
			timeAxis.pop();
		}

		// cpuUsage calculated as (total cpu time elapsed in thread) /
		// (real elapsed time) * 100
		float totalCpuUsage = ((float) elapsedCpuTimeTotal / elapsedTime) * 100;
		// For example, 2.5e9 ns of CPU over 5e9 ns of wall time gives 50. Summed over threads on
		// several cores, the value can exceed 100.
		jvmCpuUsage.add(totalCpuUsage);
		float dasuTotalCpuUsage = ((float) elapsedCpuTimeDasu / elapsedTime) * 100;
		dasuCpuUsage.add(dasuTotalCpuUsage);
		// This must come last, because every ThreadCpuInfo in this pass computed its usage against
		// the old prevUpTime.
		prevUpTime = upTime;
	}

	// iterates recursively over the thread groups and returns a map of the
	// threads
	private HashMap<Long, Thread> getAllThreads() {
		HashMap<Long, Thread> ret = new HashMap<Long, Thread>();
		// Climbing to the root group lets the recursive enumerate reach every thread group.
		ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
		ThreadGroup parentGroup;
		while ((parentGroup = rootGroup.getParent()) != null) {
			rootGroup = parentGroup;
		}

		// enumerate silently drops threads that do not fit, so a completely filled array is
		// doubled and enumerated again until there is room.
		Thread[] threads = new Thread[rootGroup.activeCount()];
		while (rootGroup.enumerate(threads, true) == threads.length) {
			threads = new Thread[threads.length * 2];
		}

		for (Thread t : threads) {
			// Slots past the enumerated count stay null.
			if (t != null) {
				ret.put(t.getId(), t);
			}
		}

		return ret;

	}

	// updated thread cpu time
	private void updateCpuTime(Long time) {
		// The time is appended on every pass, even if no thread is registered, and so stays in
		// step with the usage lists.
		timeAxis.add(time);
		HashMap<Long, Thread> threads = getAllThreads();
		for (long threadId : threads.keySet()) {
			if (threadId != -1) {
				if (!threadIdsMap.containsKey(threadId)) {
					threadIdsMap.put(threadId, new ThreadCpuInfo(threadId, threads.get(threadId)));
					threadNamesToIds.put(threadIdsMap.get(threadId).getThread().getName().toLowerCase(),
							threadId);
				}
				// getThreadCpuTime gives cumulative CPU ns, or -1 when the thread is no longer
				// alive or measurement is disabled.
				threadIdsMap.get(threadId).addCpuTime(threadBean.getThreadCpuTime(threadId), time);
			}
		}
	}

	public long getUptime() {
		return System.nanoTime() - startTime;
	}

	public void stop() {
		LOGGER.info("STOP: stopping ResourceProfiler...");
		this.active = false;
	}

	public boolean isActive() {
		return this.active;
	}

	// returns the dasu cpu utilization history
	public LinkedList<Float> getDasuCpuUsageList() {
		return dasuCpuUsage;
	}

	// returns latest dasu cpu utilization
	public float getDasuCpuUsage() {
		// Returns -1 until the first sample exists. The jvm and per-thread getters follow the same
		// rule.
		if (dasuCpuUsage.size() > 0) {
			return dasuCpuUsage.getLast();
		}
		else
			return -1;
	}

	public LinkedList<Float> getJvmCpuUsageList() {
		return jvmCpuUsage;
	}

	public float getJvmCpuUsage() {
		if (jvmCpuUsage.size() > 0) {
			return jvmCpuUsage.getLast();
		}
		else
			return -1;
	}

	// returns latest cpu usage
	public float getCpuUsage(Long threadId) {
		// Returns -1 for an unknown or pruned id, or while the thread has fewer than two CPU
		// samples.
		if (threadIdsMap.containsKey(threadId) && threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
			return threadIdsMap.get(threadId).getCpuUsageList().getLast();
		}
		else
			return -1;

	}

	public float getCpuUsage(String threadName) {
		// Resolves through the last thread registered under that lower-cased name.
		if (threadNamesToIds.containsKey(threadName.toLowerCase())) {
			return getCpuUsage(threadNamesToIds.get(threadName.toLowerCase()));
		}
		else
			return -1;

	}

	// sends a report of the threads whose cpu usage is above pct
	public void sendReport(Long time, float pct) {
		// Reset before filtering, so the report interval restarts even when nothing qualifies and
		// no fact is sent.
		prevReportUpdate = System.currentTimeMillis();
		HashSet<Long> toPlot = new HashSet<Long>();
		// A thread qualifies if its usage at this time or its average exceeds pct. A NaN average
		// compares false.
		for (Long threadId : threadIdsMap.keySet()) {
			if (threadIdsMap.get(threadId).getCpuUsage(time) > pct)
				toPlot.add(threadId);
			if (threadIdsMap.get(threadId).getAverageCpuUsage() > pct)
				toPlot.add(threadId);
		}

		if (toPlot.size() == 0)
			return;

		ReportableFact rf = new ReportableFact("ResourceProfiler");
		rf.addContentsObject("uptime", this.getUptime());
		rf.addContentsObject("timeStamps", this.timeAxis);
		rf.addContentsObject("profileInterval",
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval());
		rf.addContentsObject("reportUtilizationLimit", pct);
		rf.addContentsObject("reportTimeInterval",
				DasuConfiguration.getInstance().getResourceProfilerReportTimeInterval());
		rf.addContentsObject("dasuCpuUsage", getDasuCpuUsage());
		rf.addContentsObject("jvmCpuUsage", getJvmCpuUsage());

		// show if we're profiling the entire vm (aka the 'AME') or just the
		// VUZE filtered threads
		String jvmName = (threadNameFilter.contains("dasu")) ? "vuze" : "ame";
		// The value is "vuze" when "dasu" is among the filter entries, otherwise "ame".
		rf.getContentsMap().put("jvmName", jvmName);

		for (Long threadId : threadIdsMap.keySet()) {
			if (toPlot.contains(threadId)) {
				// plot only if the timeAxis is bigger than 5 timestamps
				if (jvmCpuUsage.size() > 5) {
					// Series are keyed by thread name, so threads that share a name overwrite each
					// other in the fact.
					String tname = threadIdsMap.get(threadId).getThread().getName();
					LinkedList<Float> signal = fillPlotGap(threadIdsMap.get(threadId), timeAxis);
					rf.getContentsMap().put(tname, signal);
				}
			}
		}
		Statistics.getInstance().reportWithWrangler(rf);
	}

	// prints the cpu usage graph
	public void debug(Long time, float pct) {
		// getLast below throws NoSuchElementException when the jvm or dasu list is empty.
		StringBuilder sb = new StringBuilder();

		sb.append("\nPROFILER: client uptime: " + (upTime / NANO)
				+ " seconds " + "\n");
		sb.append("PROFILER: jvm " + jvmCpuUsage.getLast() + "%\n");
		sb.append("PROFILER: dasu: " + dasuCpuUsage.getLast() + "%\n");

		float reaper_cpu = 0;
		int reaper_count = 0;
		LinePlot plot5 = null;
		for (Long threadId : threadIdsMap.keySet()) {
			// Adds to the field toPlot, so a thread once above pct keeps being plotted in later
			// calls.
			if (threadIdsMap.get(threadId).getCpuUsage(time) > pct) {
				toPlot.add(threadId);
			}
			// print dasu threads, or every thread when not filtering on dasu
			if (threadIdsMap.get(threadId).getThread().getName().toLowerCase()
					.contains("dasu")
					|| (!threadNameFilter.contains("dasu"))) {
				if (threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
					sb.append("PROFILER: *"
							+ threadIdsMap.get(threadId).getThread().getName()
							+ ": " + threadIdsMap.get(threadId).getCpuUsageList().getLast() + "\n");
				}
			}

			// Sums the latest usage of every thread whose name contains reaper, ping or trace, and
			// counts how many contributed.
			if (threadIdsMap.get(threadId).getThread().getName().toLowerCase().contains("reaper")
					|| threadIdsMap.get(threadId).getThread().getName().toLowerCase()
							.contains("ping")
					|| threadIdsMap.get(threadId).getThread().getName().toLowerCase()
							.contains("trace")

			) {
				if (threadIdsMap.get(threadId).getCpuUsageList().size() > 0) {
					reaper_cpu += threadIdsMap.get(threadId).getCpuUsageList().getLast();
					reaper_count++;
				}
			}

			if (toPlot.contains(threadId)) {
				// plot only if the timeAxis is bigger than 5 timestamps
				if (jvmCpuUsage.size() > 5) {
					String tname = threadIdsMap.get(threadId).getThread().getName();
					LinkedList<Float> signal = fillPlotGap(threadIdsMap.get(threadId), timeAxis);
					// The first qualifying thread creates the plot, and later threads are added to
					// it as series.
					if (plot5 == null)
						plot5 = new LinePlot("resource.profiler.cpu.gt5.plot", tname, timeAxis,
								signal, "(time)", "(utilization)", 1);
					else
						plot5.addSeries(tname, signal);
				}
			}

		}
		// UI plots are published at most every 15 s, and only when "dasu" is a filter entry.
		if ((System.currentTimeMillis() - prevUIUpdate) > 15000
				&& threadNameFilter.contains("dasu")) {
			if (plot5 != null) {
				DasuData.getInstance().update(plot5.getId(), plot5.generatePlot());
			}
			if (jvmCpuUsage.size() > 5) {
				LinePlot plot = new LinePlot("resource.profiler.cpu.vuze.plot", "vuze", timeAxis,
						jvmCpuUsage, "(time)", "(utilization)", 1);
				plot.addSeries("dasu", dasuCpuUsage);
				DasuData.getInstance().update(plot.getId(), plot.generatePlot());
			}

			prevUIUpdate = System.currentTimeMillis();
		}
		sb.append("PROFILER: reaper: " + reaper_cpu + "%"
				+ " count: " + reaper_count + "\n");
		sb.append("PROFILER: *******\n");
		LOGGER.info("PROFILER: " + sb);
		return;
	}

	// inner class that contains relevant information about a thread cpu
	// usage
	private class ThreadCpuInfo {
		/**
		 * cpuTime is paired with cpuTimeTimeStamp, and cpuUsage with cpuUsageTimeStamp. Usage
		 * needs two CPU samples, so it starts one sample later.
		 */
		Long threadId;
		LinkedList<Long> cpuTime = new LinkedList<Long>();
		LinkedList<Long> cpuTimeTimeStamp = new LinkedList<Long>();
		LinkedList<Float> cpuUsage = new LinkedList<Float>();
		LinkedList<Long> cpuUsageTimeStamp = new LinkedList<Long>();
		Thread thread;

		public ThreadCpuInfo(long id, Thread t) {
			this.threadId = id;
			this.thread = t;
		}

		public void addCpuTime(Long ctime, Long time) {
			// Pops at exact equality before appending, which keeps the size at
			// maxNumTimeEntriesPerThread.
			if (cpuTime.size() == maxNumTimeEntriesPerThread) {
				cpuTime.pop();
				cpuTimeTimeStamp.pop();
			}
			cpuTime.add(ctime);
			cpuTimeTimeStamp.add(time);
			updateCpuUsage();
		}

		private Thread getThread() {
			return thread;
		}

		/**
		 * Returns the CPU ns spent between the sample at timeStamp and the one before it, e.g.
		 * cumulative 3.0e9 then 4.2e9 gives 1.2e9. The newest entry is checked first to skip the
		 * scan. Fewer than two samples, or an unknown time, returns 0.
		 */
		private long getElapsedCpuTime(long timeStamp) {
			if (cpuTimeTimeStamp.size() > 1) {
				int index = -1;
				if (cpuTimeTimeStamp.get(cpuTimeTimeStamp.size() - 1).equals(timeStamp)) {
					index = cpuTimeTimeStamp.size() - 1;
				}
				else
					index = cpuTimeTimeStamp.indexOf(timeStamp);
				if (index != -1)
					return cpuTime.get(index) - cpuTime.get(index - 1);
			}
			return 0;

		}

		/**
		 * Returns the cumulative CPU ns recorded at timeStamp, or 0 when there is none.
		 */
		private long getCpuTime(Long timeStamp) {
			if (cpuTimeTimeStamp.size() > 0) {
				int index = -1;
				if (cpuTimeTimeStamp.get(cpuTimeTimeStamp.size() - 1).equals(timeStamp)) {
					index = cpuTimeTimeStamp.size() - 1;
				}
				else
					index = cpuTimeTimeStamp.indexOf(timeStamp);
				if (index != -1)
					return cpuTime.get(index);
			}
			return 0;
		}

		/**
		 * Returns 0 when the thread has no usage at that time, e.g. a new thread or one not seen
		 * in that pass.
		 */
		private float getCpuUsage(Long timeStamp) {
			if (cpuUsageTimeStamp.size() > 0) {
				int index = -1;
				if (cpuUsageTimeStamp.get(cpuUsageTimeStamp.size() - 1).equals(timeStamp)) {
					index = cpuUsageTimeStamp.size() - 1;
				}
				else
					index = cpuUsageTimeStamp.indexOf(timeStamp);
				if (index != -1)
					return (float) cpuUsage.get(index);
			}
			return 0;
		}

		/**
		 * An empty history gives NaN.
		 */
		public Float getAverageCpuUsage() {
			float sum = 0;
			for (float usage : cpuUsage)
				sum += usage;

			return sum / cpuUsage.size();

		}

		/**
		 * Returns the middle of a sorted copy: index 2 for 5 values, and the upper middle, index
		 * 2, for 4. An empty history throws IndexOutOfBoundsException.
		 */
		public Float getMeanCpuUsage() {
			// Sorts a clone so that the time-ordered history is left in place.
			LinkedList<Float> usage = (LinkedList<Float>) cpuUsage.clone();
			Collections.sort(usage);
			int index = usage.size() / 2;
			return usage.get(index);

		}

		public LinkedList<Float> getCpuUsageList() {
			return cpuUsage;
		}

		public LinkedList<Long> getTimeStamp() {
			return cpuUsageTimeStamp;
		}

		private boolean updateCpuUsage() {
			long elapsedCpuTime = 0;
			// Uses the outer upTime - prevUpTime as wall time, so all threads sampled in one pass
			// share the same denominator.
			long elapsedTime = upTime - prevUpTime;
			if (prevUpTime > 0 && upTime > prevUpTime) {
				if (cpuTime.size() > 1) {
					int lastIndex = cpuTime.size() - 1;
					elapsedCpuTime = cpuTime.get(lastIndex) - cpuTime.get(lastIndex - 1);

					if (cpuUsage.size() == maxNumTimeEntriesPerThread) {
						cpuUsage.pop();
						cpuUsageTimeStamp.pop();
					}

					// cpuUsage calculated as (total cpu time elapsed in
					// thread) /
					// (real elapsed time) * 100
					float usage = ((float) elapsedCpuTime / elapsedTime) * 100;
					cpuUsage.add(usage);
					// Stamped with the newer CPU sample's time, which is a timeAxis value, so
					// fillPlotGap and getCpuUsage(time) can find it.
					cpuUsageTimeStamp.add(cpuTimeTimeStamp.get(lastIndex));
					return true;
				}
			}

			return false;
		}

	}
}
