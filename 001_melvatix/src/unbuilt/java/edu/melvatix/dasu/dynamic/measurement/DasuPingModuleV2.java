/*
 * Runs ping probes asynchronously through the shared PingManager, allowing at most five pings in
 * flight. run takes sub tasks off the to-do list only while fewer than maxConcurrentRuns pings are
 * active. It records launch-time CPU, queue and rate snapshots on each sub task, then hands it to
 * probeIp, which starts the ping and returns at once. The callback stamps the completion time,
 * reports only successful round trips and always files the result in the result table and queue.
 * Idle and active counts come from PingManager's live count.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.Util;

public class DasuPingModuleV2 extends DasuProbeModule<FactPingProbeResult> {
	private static DasuPingModuleV2 self;

	/**
	 * Upper bound on pings in flight. It is checked in run before dequeuing and in isIdle and
	 * isPaused.
	 */
	private Integer maxConcurrentRuns = 5;

	public DasuPingModuleV2() {
		super("DasuPingModule", 2);
	}

	public synchronized static DasuPingModuleV2 getInstance() {
		if (self == null) {
			self = new DasuPingModuleV2();
			self.setDaemon(true);
			return self;
		} else {
			return self;
		}
	}

	@Override
	public boolean isPaused() {
		// Counts as paused only when the pause flag is set and capacity remains. With five pings
		// already running, this returns false even if pause is set.
		if (pause && PingManager.getInstance().activePings < maxConcurrentRuns) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isIdle() {
		// Idle here means there is room for another ping, not that none are running.
		if (PingManager.getInstance().activePings < maxConcurrentRuns) {
			return true;
		}
		return false;
	}

	@Override
	public Integer getNumberActiveProbes() {
		return PingManager.getInstance().activePings;
	}

	@Override
	public void run() {
		while (!Main.isShuttingDown() && isActive()) {

			ProbeTask.ProbeSubTask pst = null;

			synchronized (toDoTaskList) {
				// The wait repeats while there is no work, the module is paused, or the in-flight
				// limit is reached. The timeout of sleepInterval seconds lets the loop recheck
				// shutdown and the ping count, which change without a notify on this list.
				while ((toDoTaskList.size() == 0 || isPause() || PingManager
						.getInstance().activePings >= maxConcurrentRuns)
						&& !Main.isShuttingDown() && isActive()) {
					try {
						toDoTaskList.wait(sleepInterval * 1000);
					} catch (InterruptedException e) {
						this.setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}

				if (toDoTaskList.size() > 0) {
					pst = toDoTaskList.remove(0);
					LOGGER.info("Ping server " + pst.getIpAddress());
				}
			}

			if (pst != null) {
				pst.recordExecutionPathTimestamp("probeLaunchTime",
						System.currentTimeMillis());
				pst.recordExecutionPathTimestamp(
						"cpuProbeModuleUsageAtLaunchTime",
						DasuManager.getResourceProfiler().getCpuUsage(
								Thread.currentThread().getId()));
				pst.recordExecutionPathTimestamp("cpuDasuAtLaunchTime",
						DasuManager.getResourceProfiler().getDasuCpuUsage());
				pst.recordExecutionPathTimestamp("cpuVuzeAtLaunchTime",
						DasuManager.getResourceProfiler().getJvmCpuUsage());
				pst.recordExecutionPathTimestamp("probeQueueSizeLaunchTime",
						toDoTaskList.size());

				// Rate snapshots are taken only once the system fact holds more than one entry,
				// since a short-delta average needs at least two entries.
				if (DasuManager.systemFact.entryList.size() > 1) {
					pst.recordExecutionPathTimestamp(
							"shortDetlaAvgDownloadRateSystemLaunchTime",
							DasuManager.systemFact
									.getShortDeltaAverageDownloadRate());
					pst.recordExecutionPathTimestamp(
							"shortDetlaAvgDownloadRateNetworkLaunchTime",
							DasuManager.localNetworkFact
									.getAverageTotalBytesReceived());
					pst.recordExecutionPathTimestamp(
							"shortDetlaAvgDownloadRateLpsdLaunchTime",
							DasuManager.localPeerFact
									.getShortDeltaAverageDownloadRate());
				}

				// Returns immediately. The result arrives later in the callback, so the loop may
				// start up to maxConcurrentRuns pings back to back.
				probeIp(pst);

				// A yieldInterval of -1 disables the pause between launches.
				if (yieldInterval != -1) {
					try {
						sleep(yieldInterval);
					} catch (InterruptedException e) {
						this.setActive(false);
						LOGGER.info("STOP: Adios...");
						return;
					}
				}
			}
		}
		LOGGER.info("STOP: Adios...");
	}

	@Override
	protected FactPingProbeResult probeIp(final ProbeTask.ProbeSubTask pst) {
		if (isActive()) {
			PingManager.getInstance().doPing(pst.getIpAddress(), pi,
					new Util.PingResponse() {
						public void response(double rtt) {
							pst.recordExecutionPathTimestamp(
									"probeCompletionTime",
									System.currentTimeMillis());
							LOGGER.info("REPORTER: "
									+ pst.getExecutionPathTimestamps());
							FactPingProbeResult fppr = new FactPingProbeResult(
									pst.getIpAddress(), rtt);

							fppr.setTarget(pst.getTarget());
							fppr.setPst(pst);
							// only successful pings are reported
							if (rtt >= 0) {
								reportProbeResult(fppr);
							}

							updatePingResultQueue(fppr);
						}
					});
		}

		// Always null, because the result exists only once the callback fires.
		return null;
	}

	private void updatePingResultQueue(FactPingProbeResult fppr) {
		// store the result and update the result queue for its probe type
		resultTable.add(fppr);
		updateResultQueue(fppr, fppr.getProbeType());
	}
}
