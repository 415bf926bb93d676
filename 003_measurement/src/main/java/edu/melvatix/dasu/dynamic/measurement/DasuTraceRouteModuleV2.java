/*
 * Runs traceroute measurements as a daemon singleton thread: callers queue probe subtasks in a
 * high- or low-priority set, and run() waits for work, caps in-flight runs at maxConcurrentRuns,
 * prefers high-priority work and starts each subtask as a TraceRouteRun on its own thread. Each
 * run executes the platform's traceroute command, parses its output into TraceEntry hops and hands
 * them to recordInDb. recordInDb reports a FactTraceResult, frees the target's slot in currentRuns
 * and adds the run's loss fraction to shared totals. getLossSample reads those totals and resets
 * them.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.dynamic.drools.FactTraceResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.NetUtils;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DasuTraceRouteModuleV2 extends DasuProbeModule<FactTraceResult> {			
	/**
	 * Created lazily by getInstance; every caller shares this one module.
	 */
	private static DasuTraceRouteModuleV2 instance;
	/**
	 * Besides holding high-priority work, this set is the monitor the run() loop waits on, so
	 * adders notify through it.
	 */
	private HashSetCache<ProbeTask.ProbeSubTask> pendingRuns;
	/**
	 * Additions here never notify, so queued low-priority work is noticed at the loop's next timed
	 * wake-up.
	 */
	private HashSetCache<ProbeTask.ProbeSubTask> pendingRunsLowPrio;
	
	/**
	 * Guards lossSum and lossCount, which recordInDb and getLossSample read and write from
	 * different threads.
	 */
	private Object lossSync = new Object();
	private double lossSum = 0;
	private double lossCount = 0;
	
	/**
	 * Keyed by the subtask's getToProbe value; filled in run() before a thread starts and emptied
	 * in updateTrResultQueue, so its size is the number of runs in flight.
	 */
	private Hashtable<String, TraceRouteRun> currentRuns;
	private Integer maxConcurrentRuns = 5;

	public DasuTraceRouteModuleV2() {
		super("DasuTraceRouteModule", 2);	
		// A daemon thread does not keep the JVM alive on its own.
		this.setDaemon(true);
		
		pendingRuns = new HashSetCache<ProbeTask.ProbeSubTask>(200);
		pendingRunsLowPrio = new HashSetCache<ProbeTask.ProbeSubTask>(200);
		currentRuns = new Hashtable<String, TraceRouteRun>();
	}
	
	/**
	 * Synchronized so two concurrent first calls still create only one instance.
	 */
	public static synchronized DasuTraceRouteModuleV2 getInstance(){
		if (DasuTraceRouteModuleV2.instance == null){
			DasuTraceRouteModuleV2.instance = new DasuTraceRouteModuleV2();		
		}
		return DasuTraceRouteModuleV2.instance;
	}
	
	public boolean isPaused(){
		// Paused means the pause flag is set and every in-flight run has finished.
		if (this.pause && this.currentRuns.size() == 0){
			return true;
		} else {
			return false;
		}
	}

	public boolean isIdle() {
		// With the default limit of 5, four in-flight runs give true and five give false.
		if(this.currentRuns.size() < this.maxConcurrentRuns){
			return true;
		} else {
			return false;
		}
	}
	
	public void probeWithLowPriority(ProbeTask.ProbeSubTask pst) {
		if (pst != null){
			synchronized(pendingRunsLowPrio){
				pendingRunsLowPrio.add(pst);
			}
		}
	}
	
	public void probe(ProbeTask.ProbeSubTask pst){
		if (pst != null){
			
			// save information about the process usage of DASU and the CPU usage of the local processes
			// at this point. we might need this later
			try {
				// Failures here are swallowed so that instrumentation can never stop the subtask
				// from being queued.
				pst.recordExecutionPathTimestamp("cpuProbeModuleUsageAtRequestTime", 
						DasuManager.getResourceProfiler().getCpuUsage(Thread.currentThread().getId()));
				pst.recordExecutionPathTimestamp("cpuDasuAtSubtaskRequestTime", 
						DasuManager.getResourceProfiler().getDasuCpuUsage());	
				pst.recordExecutionPathTimestamp("cpuJVMAtSubtaskRequestTime", 
						DasuManager.getResourceProfiler().getJvmCpuUsage());
			} catch (Exception e){
				// nothing to do here. this was only instrumentation
			}
			
			// save how many jobs are pending
			pst.recordExecutionPathTimestamp("pendingRunsSizeRequestTime", this.pendingRuns.size());
			pst.recordExecutionPathTimestamp("pendingRunsLowPrioSizeRequestTime", this.pendingRunsLowPrio.size());
			
			synchronized(pendingRuns){
				pendingRuns.add(pst);
				// Wakes the run() loop if it is blocked in its wait on pendingRuns.
				pendingRuns.notifyAll();
			}
		}
	}
		
	public void run() {
		while (!this.mHost.isShuttingDown() && this.isActive()) {
			synchronized (pendingRuns) {
				// The wait is timed at sleepInterval seconds, so shutdown, the active flag and
				// low-priority work are rechecked even when nobody notifies.
				while (((pendingRuns.size() == 0 && pendingRunsLowPrio.size() == 0)
						|| isPause()) && !this.mHost.isShuttingDown() && this.isActive()) {
					try {
						pendingRuns.wait(sleepInterval * 1000);
					} catch (InterruptedException e) {
						// An interrupt ends the module for good instead of retrying.
						this.setActive(false);
						Logging.warn("STOP: Adios...");
						return;
					}
				}
			}
			synchronized (this.currentRuns) {
				// Only stopModule notifies this monitor, so slots freed by finished runs are seen
				// by the 5-second polling.
				while (this.currentRuns.size() >= this.maxConcurrentRuns && this.isActive()) {
					try {
						Logging.warn("TR: too many concurrent runs (" + this.currentRuns.size() + "), "
								+ "wait for 5 secnods... ");
						Logging.warn("TR: pedingRuns: " + this.pendingRuns.size() + 
								" pendingRunsLowPrio: " + this.pendingRunsLowPrio.size());
						
						this.currentRuns.wait(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			ProbeTask.ProbeSubTask pst = null;
			// High-priority work always wins; the low-priority set is only consulted when this one
			// is empty.
			synchronized (this.pendingRuns) {
				if (this.pendingRuns.size() > 0) {
					Iterator<ProbeTask.ProbeSubTask> iter = this.pendingRuns.iterator();
					pst = iter.next();
					// Removing through the iterator keeps a subtask from being launched twice.
					iter.remove();
					
					Logging.debug("TR", "High priority traceroute to %s", pst.toJSON().toJSONString());
				} 
			} 
			
			if (pst == null){
				synchronized (this.pendingRunsLowPrio) {
					if (this.pendingRunsLowPrio.size() > 0) {
						Iterator<ProbeTask.ProbeSubTask> iter = this.pendingRunsLowPrio.iterator();
						pst = iter.next();
						iter.remove();
						Logging.warn("TR: Low priority traceroute to " + pst);
					}
				}
			}
			
			if (pst != null){
				pst.recordExecutionPathTimestamp("probeLaunchTime", System.currentTimeMillis());
				try{
					pst.recordExecutionPathTimestamp("cpuProbeModuleUsageAtLaunchTime", 
							DasuManager.getResourceProfiler().getCpuUsage(Thread.currentThread().getId()));
					pst.recordExecutionPathTimestamp("cpuDasuAtLaunchTime", 
							DasuManager.getResourceProfiler().getDasuCpuUsage());	
					pst.recordExecutionPathTimestamp("cpuJVMAtLaunchTime", 
							DasuManager.getResourceProfiler().getJvmCpuUsage());
					pst.recordExecutionPathTimestamp("pendingRunsSizeLaunchTime", 
							this.pendingRuns.size());
					pst.recordExecutionPathTimestamp("pendingRunsLowPrioSizeLaunchTime", 
							this.pendingRunsLowPrio.size());
					pst.recordExecutionPathTimestamp("shortDetlaAvgDownloadRateSystemLaunchTime", 
							DasuManager.systemFact.getShortDeltaAverageDownloadRate());	
					pst.recordExecutionPathTimestamp("shortDetlaAvgDownloadRateNetworkLaunchTime", 
							DasuManager.localNetworkFact.getAverageTotalBytesReceived());	
				} catch (Exception e){
				}
				
				// Registered before its thread starts so the next concurrency check already counts
				// it.
				TraceRouteRun trr = new TraceRouteRun(pst);
				this.currentRuns.put(pst.getToProbe(), trr);
				//run in a seperate thread
				mHost.createThread("DasuTraceRoute-" + pst.getToProbe(), trr);
			}

			// A value of -1 disables the pause between launches.
			if (yieldInterval != -1){
				try {
					sleep(yieldInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
		} // end while loop
		Logging.debug("STOP", "Adios...");
	} // end run method

	
	@Override
	protected FactTraceResult probeIp(ProbeTask.ProbeSubTask pst) {
		TraceRouteRun trr = new TraceRouteRun(pst);
		//run in a seperate thread
		mHost.createThread("traceRoute " + pst.getToProbe(), trr);

		return null;
	}


	@Override
	public void probeAll(ProbeTask pt) {
		if (pt != null) {
			// All subtasks are added under one lock and followed by a single notifyAll, so the
			// loop wakes once for the whole batch.
			synchronized (pendingRuns) {
				Iterator<ProbeTask.ProbeSubTask> iter = pt.getSubTasks().iterator();
				while (iter.hasNext()) {
					pendingRuns.add(iter.next());
				}
				pendingRuns.notifyAll();
			}
		}
	}
	
	@Override
	public void probeWithPriority(ProbeTask.ProbeSubTask pst) {
		if (pst != null) {
			synchronized (pendingRuns) {
				pendingRuns.add(pst);
				pendingRuns.notifyAll();
			}
		}
	}

	/**
	 * Example of the loss math: hops with rtt [1.2, -1, 3.4] and [-1, -1, -1] give dropped 1 and
	 * count 3, because the all-silent hop is skipped, so 1/3 is added to lossSum and lossCount
	 * grows by one.
	 */
	private void recordInDb(TraceRouteRun trr, String dest, ArrayList<TraceEntry> data) {
		Logging.debug("TR","Traceroute Result for ip "
				+ trr.pst.getToProbe() + "(" + data.size()
				+ "), taskId: " + trr.pst.getTaskId());

		FactTraceResult tr = new FactTraceResult();
		tr.setTarget(trr.pst.getTarget());
		tr.dest = dest;
		tr.source = NetUtils.getPublicIPAddress();
		tr.entries = data;
		tr.taskId = trr.pst.getTaskId();
		trr.pst.recordExecutionPathTimestamp("probeCompletionTime", System.currentTimeMillis());
		Logging.debug("REPORTER", trr.pst.getExecutionPathTimestamps().toString());
		tr.setPst(trr.pst);
		
		Logging.debug("TR",tr.toString());
		// This also removes the target from currentRuns, which frees a concurrency slot.
		this.updateTrResultQueue(tr);
		this.reportProbeResult(tr);
		
		synchronized(this.lossSync){
			double dropped = 0;
			double count = 0;
			for (TraceEntry te : data){
				boolean valid = false;
				int myDropped = 0;

				for (int i = 0; i < te.rtt.length; i++) {
					
					if (te.rtt[i] >= 0){
						valid = true;
					} else {
						myDropped++;
					}
				}

				// A hop with no reply at all is left out, so its silence does not count as loss.
				if (valid){
					dropped += myDropped;
					count += te.rtt.length;
				}
			}

			// Runs without any responding hop leave the average untouched.
			if (count > 0){		
				this.lossSum += dropped/count;
				this.lossCount++;
				
			}
		}
	}
	
	/**
	 * Removal uses dest, which recordInDb sets to getToProbe, the same key run() stored.
	 */
	private synchronized void updateTrResultQueue(FactTraceResult ftr) {
		this.resultTable.add(ftr);
		updateResultQueue(ftr, ftr.getProbeType());

		this.currentRuns.remove(ftr.dest);
	}

	private class TraceRouteRun implements Runnable {
		public ProbeTask.ProbeSubTask pst;
		Process p;
		BufferedReader in;
		ArrayList<TraceEntry> data = new ArrayList<TraceEntry>();

		public TraceRouteRun(ProbeTask.ProbeSubTask pst) {
			this.pst = pst;
		}

		/**
		 * Equal runs share getToProbe, which keeps this consistent with hashCode; any exception in
		 * the comparison counts as not equal.
		 */
		public boolean equals(Object obj) {
			try {
				if (obj == null || !(obj instanceof TraceRouteRun))
					return false;

				if (this.pst.getToProbe().equals(
						((TraceRouteRun) obj).pst.getToProbe())
						&& this.pst
								.getTarget()
								.equals(((TraceRouteRun) obj).pst
										.getTarget())) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}		
		}

		public int hashCode() {
			return this.pst.getToProbe().hashCode();
		}

		public void run() {
			String line = null;
			long now = 0;
			long timeoutInMillis = 0;
			long finish = 0;
			try {
				now = Util.currentTimeMillis();
				// traceroute timeout is configured in seconds. Change to milliseconds
				timeoutInMillis = 1000L * DasuConfiguration.getInstance().getTracerouteTimeout();
				finish = now + timeoutInMillis;
				
				switch (mHost.getPlatform()){
					case UNKNOWN:
					case OSX:
					case LINUX:
					case BSD:
						// "-n" skips name lookups and "-w 3" waits 3 seconds per probe;
						// getProbeTarget refuses a target that would be read as an option.
						p = java.lang.Runtime.getRuntime().exec(new String[] {
								"traceroute", "-n", "-w", "3",
								getProbeTarget(pst) });
						in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					
						while (in != null && (line = in.readLine()) != null) {
							String[] entries = line.split("[\\s]+");
	
							if (entries.length <= 1)
								continue;
	
							int index = 0;
							// Leading whitespace leaves an empty first token, which this skips.
							while (entries[index].equals("")) {
								index++;
							}
						try {
							// Lines whose first token is not a hop number, such as a header, are
							// dropped.
							Integer.parseInt(entries[index]);
						} catch (NumberFormatException e) {
							continue;
						}	
						TraceEntry te = new TraceEntry();
	
						int rttCount = 0;
	
						for (int i = index + 1; i < entries.length; i++) {
							if (entries[i].contains("*")) {
								te.router[te.numRouters++] = getRouterIp(entries[i]);
								te.rtt[rttCount++] = -1;
								continue;
							}
	
							if (entries[i].matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
								te.router[te.numRouters++] = getRouterIp(entries[i]);
								continue;
							}
	
							// a value is followed by its unit, which is skipped
							try {
								// The post-increment moves past the unit token after the number.
								te.rtt[rttCount] = Float.parseFloat(entries[i++]);
								rttCount++;
							} catch (NumberFormatException e) {
								//ignore
							}
						}
						data.add(te);
	
						// This branch stops after 31 hops; the Windows branch stops at 30.
						if (data.size() > 30) {
							break;
						}
						
						if(Util.currentTimeMillis() > finish){
							Logging.debug("TR","Traceroute to %s took longer than %d seconds, aborted...",
									pst.getToProbe(), DasuConfiguration.getInstance().getTracerouteTimeout());
							break;
						}
						}
					
						if (p != null){
							p.destroy();
						}
	
						break;
					case WINDOWS:
						// "-d" skips name lookups and "-w 3000" is the per-probe wait in
						// milliseconds.
						p = java.lang.Runtime.getRuntime().exec(new String[] {
								"tracert", "-d", "-w", "3000",
								getProbeTarget(pst) });
						in = new BufferedReader(new InputStreamReader(p.getInputStream()));
						
						while ((line = in.readLine()) != null) {
							String[] entries = line.split("[\\s]+");

							if (entries.length <= 1)
								continue;

							try {
								// Lines start with spaces, so entries[0] is empty and the hop
								// number is entries[1].
								Integer.parseInt(entries[1]);
							} catch (NumberFormatException e) {
								continue;
							}

							TraceEntry te = new TraceEntry();
							
							int numEntries = 0;
							for (int i = 2; i < entries.length - 1;) {
								try {
									te.rtt[numEntries] = getValue(entries[i]);
									
									// a timeout has no unit after it, a value has
									if (te.rtt[numEntries++] < 0){
										i++;
									} else {
										i+=2;
									}
									if (numEntries == te.rtt.length){
										break;
									}
								} catch (NumberFormatException e) {
									// A non-numeric token ends the hop's RTT parsing and is
									// recorded as a router, or as "unknown" if it is not an IP.
									te.router[te.numRouters++] = getRouterIp(entries[i]);
									break;
								}
							}	
							
							// The last token is the router address; anything that is not a valid
							// IP is stored as "unknown".
							te.router[te.numRouters++] = getRouterIp(entries[entries.length - 1]);
							
							data.add(te);

							if (data.size() >= 30) {
								break;
							}
							
							if(Util.currentTimeMillis() > finish){
								Logging.warn("TR: Traceroute to " + pst.getToProbe() + " look longer than " + DasuConfiguration.getInstance().getTracerouteTimeout() +  " seconds, aborted...");
								break;
							}
						}		
						
						if (p != null){
							p.destroy();
						}
						
						break;
					default:
						break;
				}

			} catch (java.io.IOException e) {
				Logging.warn( "TR: " + e.getMessage());
			} catch (Exception e) {
				// CatchAll to avoid the thread to die in case of some undesired/unexpected input.
				Logging.warn( "TR: " + e.getMessage());
			} finally {
				if (p != null){
					p.destroy();
				}
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						// nothing to do here
					}
				}
			}

			recordInDb(this, this.pst.getToProbe(), data);
		}

		public void stop() {
			if (p != null){
				p.destroy();
			}
			
			try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps "<1" to 0 and "*" to -1; other text throws NumberFormatException, which the Windows
	 * parser relies on to spot non-RTT tokens.
	 */
	private float getValue(String val) {
		if (val.contains("<")) {
			return 0;
		}

		if (val.contains("*")) {
			return -1;
		}
		
		return Float.parseFloat(val);
	}
	
	public double getLossSample(){
		// Example: runs with loss 1/3 and 0 give (0.333 + 0) / 2 = 0.167. The totals are then
		// reset, so each sample covers only runs since the last call.
		synchronized(this.lossSync){
			double toReturn = 0;				
			if (this.lossCount == 0){
				toReturn = 0.0;
			} else {
				toReturn = this.lossSum/this.lossCount;
			}
			
			this.lossSum = 0.0;
			this.lossCount = 0.0;			
			return toReturn;
		}		
	}

	private String getProbeTarget(ProbeTask.ProbeSubTask pst) throws IOException {
		String target = pst.getToProbe();
		// An empty target or one starting with "-" fails with IOException, which run() logs; it
		// still reports an empty result.
		if (target == null || target.trim().isEmpty() || target.trim().startsWith("-")) {
			throw new IOException("invalid traceroute target: " + target);
		}
		return target.trim();
	}

	private String getRouterIp(String maybeIp){
		if (Util.isValidIp(maybeIp)){
			return maybeIp;
		} else {
			return "unknown";
		}
	}
	
	/**
	 * Only the high-priority set is cleared; notify wakes the loop, which exits because the module
	 * is no longer active.
	 */
	public void stopModule() {
		Logging.debug("STOP","TR: stopping DasuTraceRouteModule...");
		this.setActive(false);
		
		synchronized (this.pendingRuns) {
			pendingRuns.clear();
			pendingRuns.notify();
		}

		synchronized (this.currentRuns) {
			Iterator<String> iter = this.currentRuns.keySet().iterator();
			while (iter.hasNext()) {
				String ip = iter.next();
				// Destroying the process makes that run's reader end, so its thread falls through
				// to recordInDb.
				this.currentRuns.get(ip).stop();
			}
			this.currentRuns.clear();
			this.currentRuns.notify();
		}
	}
	
	public synchronized Integer getCurrentRuns(){
		return this.currentRuns.size();
	}

	
	
	public static void main(String[] args){
		// Starts the module thread, queues one traceroute subtask and sleeps 20 seconds so the
		// daemon thread can run before main returns.
		DasuTraceRouteModuleV2.getInstance().start();
		int taskId = -1;
		int priority = 0;
		long startTime = -1;
		long endTime = -1;
		List<String> hashList = new ArrayList<String>(Arrays.asList("yahoo.com"));
		Map<Object, Object> params = new HashMap<Object,Object>();
		params.put("trackerUrl", "http://torrent.unix-ag.uni-kl.de/announce");
		params.put("type", "TRACKER_SCRAPE");
		ProbeTask task = new ProbeTask(taskId, priority,
				endTime - startTime, hashList, ProbeType
						.valueOf("TRACEROUTE"), TaskType.BULK, SourceType.RE, null);
		Iterator<ProbeTask.ProbeSubTask> iter = task.getSubTasks()
				.iterator();
		ProbeTask.ProbeSubTask pst = iter.next();
		DasuTraceRouteModuleV2.getInstance().probe(pst);
		
		try {
			Thread.sleep(20000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
