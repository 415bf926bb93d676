/*
 * Runs pings through PingManager with at most maxConcurrentRuns in flight. The run loop waits on
 * the task queue while it is empty, paused or the ping limit is reached. It then takes the head
 * subtask, records launch-time timestamps and CPU readings on it, and starts an asynchronous ping.
 * The callback stores every result in resultTable and the result queue, but reports only those
 * with a non-negative round-trip time.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.dynamic.drools.FactPingProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.util.PingManager;
import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

public class DasuPingModuleV2 extends DasuProbeModule<FactPingProbeResult>{
	private static DasuPingModuleV2 sInstance;
	
	
	/**
	 * Limit on PingManager's active pings; run, isIdle and isPaused all compare against it.
	 */
	private Integer maxConcurrentRuns= 5;
	
	
	public DasuPingModuleV2() {
		super("DasuPingModule",2F);
		setDaemon(true);		
	}
	public synchronized static DasuPingModuleV2 getInstance() {
		if ( sInstance == null){
			sInstance = new DasuPingModuleV2();
		}
		return sInstance;
	}
	/**
	 * True only while the pause flag is set and fewer than maxConcurrentRuns pings are active.
	 */
	public boolean isPaused(){	
		if (pause && PingManager.getInstance().activePings < maxConcurrentRuns)
			return true;
	return false;
	}
	public boolean isIdle(){

		if ( PingManager.getInstance().activePings < maxConcurrentRuns) // idle while below the concurrent ping limit
			return true;
		return false;
	}
	public void run() {
		while (isActive()) {
	
		    ProbeTask.ProbeSubTask pst = null;
			synchronized(toDoTaskList){
				
				// Each wait lasts at most sleepInterval seconds, so the loop rechecks the queue,
				// pause flag and ping count even without a notify.
				while (((toDoTaskList.size() == 0) || isPause() || 
				PingManager.getInstance().activePings >= maxConcurrentRuns) && isActive()){					
					//holds execution here until there is something 
					//in the queue	
					try {						
						toDoTaskList.wait(sleepInterval * 1000); // wait sleepInterval seconds.
					} catch (InterruptedException e) {							
							// An interrupt ends the module rather than retrying.
							setActive(false);
							Logging.warn("STOP: Adios...");
					return;
					}
				}
				// The queue can still be empty here when the loop ended because the module went
				// inactive.
				if (toDoTaskList.size()  > 0 ){
					pst = (ProbeTask.ProbeSubTask) toDoTaskList.remove(0);
					Logging.debug("PING","Ping server %s",pst.getToProbe());
				}

				
			} // end synchronized

			if(pst!=null){ // make sure we have something to perform.
				
				// Record additional information before running the probe
				pst.recordExecutionPathTimestamp("probeLaunchTime", System.currentTimeMillis());
				pst.recordExecutionPathTimestamp("cpuProbeModuleUsageAtLaunchTime",DasuManager.getResourceProfiler().getCpuUsage(Thread.currentThread().getId()));
				pst.recordExecutionPathTimestamp("cpuDasuAtLaunchTime", DasuManager.getResourceProfiler().getDasuCpuUsage());
				pst.recordExecutionPathTimestamp("cpuJVMAtLaunchTime", DasuManager.getResourceProfiler().getJvmCpuUsage());
				pst.recordExecutionPathTimestamp("probeQueueSizeLaunchTime", toDoTaskList.size());
				// The short-delta averages are recorded only once the system fact holds more than
				// one entry.
				if(DasuManager.systemFact.entryList.size()>1){
					pst.recordExecutionPathTimestamp("shortDetlaAvgDownloadRateSystemLaunchTime", DasuManager.systemFact.getShortDeltaAverageDownloadRate());
					pst.recordExecutionPathTimestamp("shortDetlaAvgDownloadRateNetworkLaunchTime", DasuManager.localNetworkFact.getAverageTotalBytesReceived());
				}
				
				// Returns at once; the result arrives later in the callback.
				probeIp(pst);
				
				// A yieldInterval of -1 skips the pause between probes.
				if(yieldInterval!=-1)
					try {
						sleep(yieldInterval);
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}
				
			}// end of if

		} // end while
		Logging.debug("STOP", "Adios...");
	}

	@Override
	protected FactPingProbeResult probeIp(final ProbeTask.ProbeSubTask pst) {		
		if(isActive()){
			PingManager.getInstance().doPing(pst.getToProbe(), new Util.PingResponse(){
				public void response(double rtt){
					pst.recordExecutionPathTimestamp("probeCompletionTime", System.currentTimeMillis());
					Logging.debug("PING",pst.getExecutionPathTimestamps().toString());
					FactPingProbeResult fppr =new FactPingProbeResult(pst.getToProbe(), rtt);
					fppr.setTarget(pst.getTarget());
					fppr.setPst(pst);
					// A negative rtt counts as no response: the result is still queued below but
					// not reported.
					if(rtt>=0.0){ // we got a response.
					reportProbeResult(fppr);
					}
					updatePingResultQueue(fppr);
				}
			});
		}		
		return null;
	}
	
	/**
	 * Adds the result to resultTable, then passes it to the result queue under its probe type.
	 */
	private void updatePingResultQueue(FactPingProbeResult fppr){
		resultTable.add(fppr);
		updateResultQueue(fppr, fppr.getProbeType());

	}
}
