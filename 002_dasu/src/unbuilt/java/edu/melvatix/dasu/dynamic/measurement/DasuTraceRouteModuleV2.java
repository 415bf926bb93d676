/*
 * Runs traceroute probes on one background daemon thread, holding subtasks in a regular and a
 * low-priority queue and launching up to maxConcurrentRuns of them at a time. The run loop waits
 * on the regular queue until work arrives and blocks while the in-flight limit is reached. It then
 * takes a regular subtask before any low-priority one, registers it in currentRuns and starts a
 * TraceRouteRun through mHost.createThread. Each run executes the platform's traceroute command
 * and parses hop lines into TraceEntry objects. recordInDb then reports a FactTraceResult, frees
 * the run's slot and adds to the loss average that getLossSample drains.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.dynamic.drools.FactTraceResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.TraceEntry;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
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

public class DasuTraceRouteModuleV2 extends
		DasuProbeModule<FactTraceResult> {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DasuTraceRouteModuleV2 sInstance;

	/**
	 * Regular-priority subtasks; its monitor is also the lock and the wait/notify object the run
	 * loop sleeps on.
	 */
	private HashSetCache<ProbeSubTask> pendingRuns;

	/**
	 * Drained only when pendingRuns is empty; adding to it does not notify the run loop.
	 */
	private HashSetCache<ProbeSubTask> pendingRunsLowPrio;

	/**
	 * Runs in flight, keyed by the probed address; its size drives the concurrency limit, isIdle
	 * and isPaused, and recordInDb removes the entry when a run reports.
	 */
	private Hashtable<String, TraceRouteRun> currentRuns;
	/**
	 * Once currentRuns holds this many entries, the run loop stops launching and polls every five
	 * seconds.
	 */
	private Integer maxConcurrentRuns = 5;

	public DasuTraceRouteModuleV2() {
		super("DasuTraceRouteModule", 2.0f);
		this.setDaemon(true);
		this.pendingRuns = new HashSetCache<ProbeSubTask>(200);
		this.pendingRunsLowPrio = new HashSetCache<ProbeSubTask>(200);
		this.currentRuns = new Hashtable<String, TraceRouteRun>();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static DasuTraceRouteModuleV2 getInstance() {
		if (sInstance == null) {
			sInstance = new DasuTraceRouteModuleV2();
		}
		return sInstance;
	}

	@Override
	public boolean isPaused() {
		// Paused only once the pause flag is set and every in-flight run has finished, so a pause
		// takes effect after current traceroutes drain.
		if (this.pause && this.currentRuns.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isIdle() {
		// True while another run could be launched, e.g. with four of five slots in use.
		if (this.currentRuns.size() < this.maxConcurrentRuns.intValue()) {
			return true;
		}
		return false;
	}

	/**
	 * Issues a ProbeTask with low priority.
	 * 
	 * The task will be run only when the queue of tasks to be run with regular
	 * priority is empty.
	 * 
	 * @param pst the subtask to probe
	 */
	public void probeWithLowPriority(ProbeSubTask pst) {
		if (pst != null) {
			// With no notify here, the subtask is picked up when the run loop's timed wait expires
			// or when a regular probe wakes it.
			synchronized (this.pendingRunsLowPrio) {
				this.pendingRunsLowPrio.add(pst);
			}
		}
	}

	/**
	 * Issues a ProbeTask with regular priority.
	 * 
	 * The task will be run as soon as possible.
	 * 
	 * @param pst the subtask to probe
	 */
	@Override
	public void probe(ProbeSubTask pst) {
		if (pst != null) {
			// Profiler readings are best effort: any exception is ignored, so the subtask is still
			// queued.
			try {
				pst.recordExecutionPathTimestamp(
						"cpuProbeModuleUsageAtRequestTime", DasuManager
								.getResourceProfiler().getCpuUsage(
										Thread.currentThread().getId()));
				pst.recordExecutionPathTimestamp("cpuDasuAtSubtaskRequestTime",
						DasuManager.getResourceProfiler().getDasuCpuUsage());
				pst.recordExecutionPathTimestamp("cpuJVMAtSubtaskRequestTime",
						DasuManager.getResourceProfiler().getJvmCpuUsage());
			} catch (Exception e) {

			}
			// Queue sizes are sampled before this subtask is added and without holding the queue
			// locks.
			pst.recordExecutionPathTimestamp("pendingRunsSizeRequestTime",
					this.pendingRuns.size());
			pst.recordExecutionPathTimestamp("pendingRunsLowPrioSizeRequestTime",
					this.pendingRunsLowPrio.size());
			synchronized (this.pendingRuns) {
				this.pendingRuns.add(pst);
				this.pendingRuns.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		// Each pass of this loop launches at most one subtask.
		while (!mHost.isShuttingDown() && this.isActive()) {
			synchronized (this.pendingRuns) {
				// Sleeps while both queues are empty or the module is paused; the wait is bounded
				// by sleepInterval seconds, so low-priority work, shutdown and deactivation are
				// noticed without a notify.
				while ((this.pendingRuns.size() == 0 && this.pendingRunsLowPrio
						.size() == 0)
						|| this.isPause()) {
					if (!mHost.isShuttingDown() && this.isActive()) {
						try {
							this.pendingRuns.wait(this.sleepInterval * 1000);
						} catch (InterruptedException e) {
							// An interrupt marks the module inactive and ends the thread without
							// launching anything.
							this.setActive(false);
							Logging
									.warn("STOP: Adios...");
	
							return;
						}
					} else {
						// Stops waiting once the host is shutting down or the module is inactive;
						// the outer loop condition is rechecked only after the rest of this pass.
						break;
					}
				}
			}

			synchronized (this.currentRuns) {
				// Polls every five seconds until a slot frees; recordInDb does not notify this
				// monitor, stopModule does, and deactivation ends the wait.
				while (this.currentRuns.size() >= this.maxConcurrentRuns
						.intValue() && this.isActive()) {
					try {
					    Logging.warn("TR: too many concurrent runs (" + this.currentRuns.size() + "), "
						+ "wait for 5 secnods... ");
						Logging.warn("TR: pedingRuns: " + this.pendingRuns.size() + " pendingRunsLowPrio: " + this.pendingRunsLowPrio.size());

                        currentRuns.wait(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			ProbeSubTask pst = null;
			// Takes whichever element the queue's iterator yields first and removes it under the
			// queue lock, so producers cannot add during the removal.
			synchronized (this.pendingRuns) {
				if (this.pendingRuns.size() > 0) {
					Iterator<ProbeSubTask> iterHigh = this.pendingRuns
							.iterator();
					pst = iterHigh.next();
					iterHigh.remove();
					Logging.debug("TR", 
						"High priority traceroute to %s", pst.toJSON().toJSONString());
				}
			}

			// pending Runs is empty. Run a low priority one.
			if (pst == null) {
				synchronized (this.pendingRunsLowPrio) {
					if (this.pendingRunsLowPrio.size() > 0) {
						Iterator<ProbeSubTask> iterLowPrio = this.pendingRunsLowPrio
								.iterator();
						pst = iterLowPrio.next();
						iterLowPrio.remove();
						Logging.warn("TR: Low priority traceroute to " + pst);
					}
				}
			}

			if (pst != null) {
				// Records launch time and the same load readings that probe took at request time;
				// exceptions are ignored, so the launch still happens.
				pst.recordExecutionPathTimestamp("probeLaunchTime", System
						.currentTimeMillis());
				try {
					pst.recordExecutionPathTimestamp(
							"cpuProbeModuleUsageAtLaunchTime", DasuManager
									.getResourceProfiler().getCpuUsage(
											Thread.currentThread().getId()));
					pst.recordExecutionPathTimestamp("cpuDasuAtLaunchTime",
							DasuManager.getResourceProfiler().getDasuCpuUsage());
					pst.recordExecutionPathTimestamp("cpuJVMAtLaunchTime",
							DasuManager.getResourceProfiler().getJvmCpuUsage());
					pst.recordExecutionPathTimestamp(
							"pendingRunsSizeLaunchTime", this.pendingRuns
									.size());
					pst.recordExecutionPathTimestamp(
							"pendingRunsLowPrioSizeLaunchTime",
							this.pendingRunsLowPrio.size());
					pst.recordExecutionPathTimestamp(
							"shortDetlaAvgDownloadRateSystemLaunchTime",
							DasuManager.systemFact
									.getShortDeltaAverageDownloadRate());
					pst
							.recordExecutionPathTimestamp(
									"shortDetlaAvgDownloadRateNetworkLaunchTime",
									DasuManager.localNetworkFact
											.getAverageTotalBytesReceived());
				} catch (Exception e) {

				}
				TraceRouteRun trr = new TraceRouteRun(pst);
				// The entry is added before the thread starts, and a second run to the same target
				// replaces the earlier entry.
				this.currentRuns.put(pst.getToProbe(), trr);
				// The run reports through recordInDb when its command ends or fails.
				mHost.createThread("DasuTraceRoute-" + pst.getToProbe(), trr);
			}

			// A yieldInterval of -1 disables the pause between launches; any other value sleeps
			// that many milliseconds.
			if (this.yieldInterval != -1) {
				try {
					sleep(this.yieldInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Logging.debug("STOP", "Adios..." );
	}

	@Override
	protected FactTraceResult probeIp(ProbeSubTask pst) {
		TraceRouteRun trr = new TraceRouteRun(pst);
		mHost.createThread("traceRoute " + pst.getToProbe(), trr);
		return null;
	}

	@Override
	public void probeAll(ProbeTask pt) {
		if (pt != null) {
			synchronized (this.pendingRuns) {
				for (ProbeSubTask pst : pt.getSubTasks()) {
					this.pendingRuns.add(pst);
				}
				this.pendingRuns.notifyAll();
			}
		}
	}

	@Override
	public void probeWithPriority(ProbeSubTask pst) {
		if (pst != null) {
			synchronized (this.pendingRuns) {
				this.pendingRuns.add(pst);
				this.pendingRuns.notifyAll();
			}
		}
	}

	/**
	 * Runs on the TraceRouteRun's thread after the command ends or fails, so data may be partial
	 * or empty; dest is the probed address, the key that frees the currentRuns slot.
	 */
	private void recordInDb(TraceRouteRun trr, String dest,
			ArrayList<TraceEntry> data) {
		Logging.debug("TR", "Traceroute Result for ip "
				+ trr.pst.getToProbe() + "(" + data.size() + "), taskId: "
				+ trr.pst.getTaskId()); 
		FactTraceResult tr = new FactTraceResult();
		tr.setTarget(trr.pst.getTarget());
		tr.dest = dest;
		tr.source = NetUtils.getPublicIPAddress();
		tr.entries = data;
		tr.taskId = trr.pst.getTaskId();

		trr.pst.recordExecutionPathTimestamp("probeCompletionTime", System
				.currentTimeMillis());
		Logging.debug("REPORTER", 
					  trr.pst.getExecutionPathTimestamps().toString());
		tr.setPst(trr.pst);

		Logging.debug("TR", tr.toString());

		updateTrResultQueue(tr);
		reportProbeResult(tr);
		synchronized (this.lossSync) {
			// Loss is measured per trace: only hops with at least one reply count, and each
			// contributes all its rtt slots; e.g. with three slots, hops {1.2, -1, 3.4} and {-1,
			// -1, -1} give 1/3, the second hop being skipped.
			double dropped = 0, count = 0;
			for (TraceEntry te : data) {
				int myDropped = 0;
				boolean valid = false;
				for (int i = 0; i < te.rtt.length; i++) {
					if (te.rtt[i] >= 0) {
						valid = true;
					} else {
						myDropped++;
					}
				}
				if (valid) {
					dropped += myDropped;
					count += te.rtt.length;
				}
			}
			// A trace with no answered hop adds nothing, so it does not lower the average.
			if (count > 0) {
				this.lossSum += dropped / count;
				this.lossCount += 1;
			}
		}
	}

	/**
	 * Synchronized on the module, so result-table updates from concurrent run threads are
	 * serialized; removing the currentRuns entry is what lets the run loop launch another subtask.
	 */
	private synchronized void updateTrResultQueue(FactTraceResult ftr) {
		// force updating the shared results
		resultTable.add(ftr);
		updateResultQueue(ftr, ftr.getProbeType());
		this.currentRuns.remove(ftr.dest);
	}

	/**
	 * One traceroute execution; the Process and reader are fields so stop can kill the command
	 * from another thread.
	 */
	private class TraceRouteRun implements Runnable {
		public ProbeSubTask pst;
		Process p;
		BufferedReader in;
		/**
		 * One TraceEntry per numbered output line, in the order parsed.
		 */
		ArrayList<TraceEntry> data = new ArrayList<TraceEntry>();

		public TraceRouteRun(ProbeSubTask pst) {
			this.pst = pst;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal when both the probed address and the target match; any exception, such as a
			// null field, yields false.
			try {
				if (obj != null && obj instanceof TraceRouteRun) {
					if (this.pst.getToProbe().equals(
							((TraceRouteRun) obj).pst.getToProbe())
							&& this.pst.getTarget().equals(
									((TraceRouteRun) obj).pst.getTarget())) {
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Hashes only the probed address, which stays consistent with equals because equal
			// runs share it.
			return this.pst.getToProbe().hashCode();
		}

		@Override
		public void run() {
			String line = null;
			try {
				// bound the traceroute duration
				long now = Util.currentTimeMillis();
				// The configured timeout is in seconds and is converted to milliseconds for the
				// absolute deadline finish.
				long timeoutInMillis = 1000 * DasuConfiguration
						.getInstance().getTracerouteTimeout();
				long finish = now + timeoutInMillis;
				// A platform value not listed below runs no command, and an empty result is
				// reported.
				switch (mHost.getPlatform()) {
					case OSX:
					case LINUX:
					case BSD:
					case UNKNOWN: {
					    // -n: numeric output; -w 3: wait 3 seconds for reply
					    p = Runtime.getRuntime().exec(new String[] { "traceroute", "-n", "-w", "3",
					            probeTarget(this.pst.getToProbe()) });
						in = new BufferedReader(new InputStreamReader(
								p.getInputStream()));
						while ((in != null) && ((line = in.readLine()) != null)) {
						    String[] entries = line.split("[\\s]+");
                            if (entries.length > 1) {
								int index = 0;
								while (entries[index].equals("")) {
									index++;
								}
								try {
									Integer.parseInt(entries[index]);
								} catch (NumberFormatException e) {
									continue;
								}
								TraceEntry te = new TraceEntry();
								int rttCount = 0;
								for (int i = index + 1; i < entries.length; i++) {
									// A '*' counts as a lost probe and also fills a router slot
									// through getRouterIp.
									if (entries[i].contains("*")) {
										te.router[te.numRouters++] = getRouterIp(entries[i]);
										te.rtt[rttCount++] = -1;
									} else if (entries[i].matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
										te.router[te.numRouters++] = getRouterIp(entries[i]);
									} else {
										try {
											// an rtt value followed by its unit
											te.rtt[rttCount] = Float
													.parseFloat(entries[i++]);
											rttCount++;
										} catch (NumberFormatException e) {
											continue;
										}
									}
								}
								this.data.add(te);

								// give up after more than 30 hops
								if (this.data.size() > 30) {
									break;
								}

								// Taking too long?
								if (Util.currentTimeMillis() > finish) {
									Logging.debug("TR", 
										"Traceroute to %s took longer than %d seconds, aborted...",
										this.pst.getToProbe(),
										DasuConfiguration
												   .getInstance().getTracerouteTimeout());
									break;
								}
							}
						}
						// Stops the command, which may still be running after an early break.
						if (p != null) {
						    p.destroy();
						}
					}
						break;
					case WINDOWS: {
						// -d skips name resolution and -w 3000 waits up to 3000 ms per reply.
						p = Runtime.getRuntime().exec(new String[] { "tracert", "-d", "-w", "3000",
								probeTarget(this.pst.getToProbe()) });
						in = new BufferedReader(new InputStreamReader(
								p.getInputStream()));
						while ((line = in.readLine()) != null) {
							String[] entries = line.split("[\\s]+");
							if (entries.length > 1) {
								try {
									// The hop number is expected in the second token, since
									// indented lines start with an empty token.
									Integer.parseInt(entries[1]);
								} catch (NumberFormatException e) {
									continue;
								}
								TraceEntry te = new TraceEntry();
								int i = 2, numEntries = 0;
								// a timeout is a single "*" token, a value is followed by "ms"
								for (; i < entries.length - 1;) {
									try {
										te.rtt[numEntries] = getValue(entries[i]);
									} catch (NumberFormatException e) {
										// A token without '<' or '*' that does not parse as a
										// number is taken as a router and ends the rtt scan.
										te.router[te.numRouters++] = getRouterIp(entries[i]);
										break;
									}
									// A '*' has no unit after it, so the index moves one token; a
									// value moves two.
									if (te.rtt[numEntries++] < 0) {
										i++;
									} else {
										i++;
										i++;
									}
									// Stops once every rtt slot of the entry is filled.
									if (numEntries == te.rtt.length) {
										break;
									}
								}
								// The last token is always added as a router as well.
								te.router[te.numRouters++] = getRouterIp(entries[entries.length-1]);

								this.data.add(te);

								// give up after 30 hops
								if (this.data.size() >= 30) {
									break;
								}

								// Taking too long?
								if (Util.currentTimeMillis() > finish) {
									Logging.warn("TR: Traceroute to " + this.pst.getToProbe() 
									    + " look longer than " + DasuConfiguration.getInstance().getTracerouteTimeout() 
											+ " seconds, aborted...");
									break;
								}
							}
						}
						if (p != null) {
						    p.destroy();
						}
					}
						break;
				}
			} catch (IOException e) {
			    Logging.warn("TR: " + e.getMessage());
			} catch (Exception e) {
			    Logging.warn("TR: " + e.getMessage());
			}
			// Reached after any exception too, so whatever hops were parsed are still reported and
			// the slot is freed.
			recordInDb(this, this.pst.getToProbe(), this.data);
		}

		public void stop() {
			// Kills the command if it has started, which can end the read loop in run early.
			if (this.p != null) {
				p.destroy();
			}
			try {
				this.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	// the target is passed as a single argument and must not be read as an option
	private String probeTarget(String target) throws IOException {
		// A null or option-like target raises IOException, which run catches, so the subtask is
		// reported with no hops.
		if (target == null || target.startsWith("-")) {
			throw new IOException("Invalid traceroute target: " + target);
		}
		return target;
	}

	private float getValue(String val) {
		// Parses a tracert rtt token: values containing '<' count as 0 and '*' as -1; anything
		// else may throw NumberFormatException, which the caller uses to detect the router field.
		if (val.contains("<")) {
			return 0;
		} else if (val.contains("*")) {
			return -1;
		} else {
			return Float.parseFloat(val);
		}
	}

	/**
	 * Guards lossSum and lossCount, which run threads add to in recordInDb and getLossSample reads
	 * and resets.
	 */
	private Object lossSync = new Object();
	private double lossSum = 0;
	private double lossCount = 0;

	public double getLossSample() {
		synchronized (this.lossSync) {
			// Mean per-trace loss fraction since the previous call, or 0 when no trace
			// contributed; e.g. traces at 0.5 and 0.0 give 0.25, and both totals are then reset.
			double toReturn = this.lossCount == 0 ? 0 : this.lossSum
					/ this.lossCount;
			this.lossSum = 0;
			this.lossCount = 0;
			return toReturn;
		}
	}

	// anything that is not a valid IP is reported as "unknown"
	private String getRouterIp(String maybeIp) {
		if (!Util.isValidIp(maybeIp)) {
			maybeIp = "unknown";
		}
		return maybeIp;
	}

	/**
	 * Stop all traceroute processes
	 */
	@Override
	public void stopModule() {
		Logging.debug("STOP", "TR: stopping DasuTraceRouteModule...");
		// Deactivating first makes the run loop's waits and outer loop end.
		this.setActive(false);

		synchronized (pendingRuns) {
			// Only the regular queue is cleared; notify wakes the run loop if it is waiting on it.
			this.pendingRuns.clear();
			this.pendingRuns.notify();
		}

		synchronized (currentRuns) {
			// Each in-flight command is killed and the map emptied, so isPaused and isIdle then
			// see no runs.
			for (String s : currentRuns.keySet()) {
				TraceRouteRun trr = currentRuns.get(s);
				trr.stop();
			}
			currentRuns.clear();
			currentRuns.notify();
		}
	}

	public synchronized Integer getCurrentRuns() {
		return this.currentRuns.size();
	}

	// a simple test method for this class
	public static void main(String[] args) {
		// Starts the module's loop on its own thread before a probe is queued.
		DasuTraceRouteModuleV2.getInstance().start();
		
		int taskId = -1;
		int priority = 0;
		long startTime = -1;
		long endTime = -1;

		List<String> hashList = new ArrayList<String>(Arrays
				.asList(new String[] { "yahoo.com" }));
		HashMap<Object, Object> params = new HashMap<Object, Object>();
		params.put("trackerUrl", "http://torrent.unix-ag.uni-kl.de/announce");
		params.put("type", "TRACKER_SCRAPE");
		// Builds a one-target traceroute task; its single subtask is taken from the iterator and
		// queued at regular priority.
		ProbeTask task = new ProbeTask(taskId, priority, endTime - startTime,
				hashList, ProbeType.valueOf("TRACEROUTE"), TaskType.BULK,
				SourceType.RE, null);
		
		Iterator<ProbeSubTask> iter = task.getSubTasks().iterator();
		ProbeSubTask pst = iter.next();
		
		DasuTraceRouteModuleV2.getInstance().probe(pst);
		
		try {
			// The module thread is a daemon, so main sleeps 20 seconds to let the traceroute run
			// before the JVM can exit.
			Thread.sleep(20000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
