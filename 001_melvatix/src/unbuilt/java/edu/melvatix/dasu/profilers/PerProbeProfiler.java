/*
 * Keeps short profiling histories for a probe scheduler: one timeline per probe (request, launch,
 * completion, denial, delays) and time series of CPU use, host bandwidth, queue sizes, active
 * probes and per-minute allocations. logProbeRequested must run first for a probe, because every
 * other per-probe log method only looks up an existing profile and just logs when there is none.
 * Each recordStatus call first trims every series and then appends one sample to each. About once
 * per 300 samples, it also publishes the whole window as a ReportableFact to Statistics.
 */
package edu.melvatix.dasu.profilers;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.ui.LinePlot;

import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Used to watch individual probes and see what's happening to them.
 */
public class PerProbeProfiler {

	private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	/**
	 * Timeline of one probe; every timestamp field holds -1 until its event is first recorded.
	 */
	class ProbeProfile{
		EventType EventType;
		Long probeId;
		long requested = -1;
		long launched = -1;
		long completed = -1;
		long denied = -1;
		LinkedList<Long> delayed = new LinkedList<Long>();

		ProbeProfile(EventType pt, Long id){
			EventType = pt;
			probeId = id;
			requested = System.currentTimeMillis();
		}

		/**
		 * Only the first launch is kept; a -1 argument means no timestamp was supplied, so the
		 * current time is used instead.
		 */
		public void logLaunched(long timeStamp){
			if (launched == -1){
				if (timeStamp == -1) timeStamp = System.currentTimeMillis();
				launched = timeStamp;
			}
		}

		public void logCompleted(long timeStamp){
			if (completed == -1){
				if (timeStamp == -1) timeStamp = System.currentTimeMillis();
				completed = timeStamp;
			}
		}

		public void logDelayed(){
			delayed.add(System.currentTimeMillis());
		}

		public void logDenied(){
			if(denied == -1)
				denied = System.currentTimeMillis();
		}

		@Override
		public String toString(){
			// The request-to-launch and launch-to-complete gaps are printed in whole seconds,
			// because millisecond differences are divided by 1000 with integer division.
			return  EventType + " id: " + probeId +" requested: " + new Date(requested) + 
					" launched: " + new Date(launched) + 
					" completed: " + new Date(completed) + 
					" denied: "+ denied +
					" requtest-to-launch: "+ (launched-requested)/1000 +
					" launch-to-complete " +(completed-launched)/1000 + 
					" delayed: " + delayed;
		}
	}


	/**
	 * Per event type, probe id to profile. Each inner LinkedHashMap holds at most 30 entries and
	 * drops the earliest inserted one when a 31st is added.
	 */
	Hashtable<EventType, LinkedHashMap<Long, ProbeProfile>> probes = 
			new Hashtable<EventType, LinkedHashMap<Long,ProbeProfile>>();


	/**
	 * These parallel series share one index per recordStatus sample, so position i in each list
	 * belongs to timeStamps at position i.
	 */
	LinkedList<Long> timeStamps = new LinkedList<Long>();
	LinkedList<Float> dasuCpuUsage = new LinkedList<Float>();
	LinkedList<Float> hostBWUsage = new LinkedList<Float>();		
	Hashtable<EventType, LinkedList<Float>> queueSize = new Hashtable<EventType, LinkedList<Float>>();
	Hashtable<EventType, LinkedList<Float>> activeProbes = new Hashtable<EventType, LinkedList<Float>>();
	Hashtable<EventType, LinkedList<Float>> minutelyAllocated = new Hashtable<EventType, LinkedList<Float>>();
	LinkedList<Float> minutellyAllocatedTotal = new LinkedList<Float>();

	final int MAXNUMENTRIES = 300;
	final int MAXNUMPROBES = 30;

	/**
	 * Times at which a probe of each type was held back by the bandwidth or CPU limit; filled by
	 * the two logDelayDueTo methods.
	 */
	Hashtable<EventType, LinkedList<Long>> probeDelayedDueToBWLimit = new Hashtable<EventType, LinkedList<Long>>();
	Hashtable<EventType, LinkedList<Long>> probeDelayedDueToCpuLimit = new Hashtable<EventType, LinkedList<Long>>();


	/*
	 * Used to keep track of what was the last entry that was added to the reportable list and also
	 * what was reported last.
	 */
	private long lastReporterdTimeStamp = -1;

	/*
	 * Block structure size to keep managable
	 */
	private void purgeStructuresSize(){
		// Trimming happens before recordStatus appends, so a full series drops to 299 here and
		// returns to 300 after the new sample.
		if(timeStamps.size() >= 300){
			// Starting at -1, the first full window is reported. Afterwards the newest timestamp
			// is remembered, and the oldest entry only reaches it once every sample from the
			// reported window has been popped. That happens about 299 calls later, so each sample
			// is reported roughly once.
			if(timeStamps.getFirst() >= lastReporterdTimeStamp){
				lastReporterdTimeStamp = timeStamps.getLast();
				ReportableFact rf = new ReportableFact("PerProbeProfiler");
				rf.addContentsObject("timeStamps", timeStamps);
				rf.addContentsObject("dasuCpuUsage", dasuCpuUsage);
				rf.addContentsObject("hostBWUsage", hostBWUsage);
				rf.addContentsObject("queueSize", queueSize);
				rf.addContentsObject("activeProbes", activeProbes);
				rf.addContentsObject("minutelyAllocated", minutelyAllocated);
				rf.addContentsObject("minutellyAllocatedTotal", minutellyAllocatedTotal);
				Statistics.getInstance().addReportableFact(rf);
				LOGGER.info("PERPROBEPROFILER: " + rf.toJSON());
			}
			// Every series loses its oldest element together, so the shared index stays aligned.
			timeStamps.pop();
			dasuCpuUsage.pop();
			hostBWUsage.pop();
			minutellyAllocatedTotal.pop();
			// Relies on activeProbes and minutelyAllocated holding a non-empty list for every key
			// of queueSize, since pop on an empty LinkedList throws.
			for(EventType pt : queueSize.keySet()){
				queueSize.get(pt).pop();
				activeProbes.get(pt).pop();
				minutelyAllocated.get(pt).pop();
			}
		}
		// Only one entry per list is removed per recordStatus call, so these lists can pass 300
		// when delays are logged faster than status is recorded.
		for(EventType pt : probeDelayedDueToBWLimit.keySet()){
			if (probeDelayedDueToBWLimit.get(pt).size() >= 300)			 
				probeDelayedDueToBWLimit.get(pt).pop();
		}
		for(EventType pt : probeDelayedDueToCpuLimit.keySet()){
			if (probeDelayedDueToCpuLimit.get(pt).size() >= 300)			 
				probeDelayedDueToCpuLimit.get(pt).pop();
		}
	}

	/*
	 * Records the current system metrics, keeping at most 300 entries per series.
	 */
	public void recordStatus(Float dasuCpuUsage, Float hostBWUsage, 
							 Map<EventType, Integer> queueSize, 
							 Map<EventType, Integer> activeProbes,
							 Map<EventType, Integer> minutelyAllocated){		

		purgeStructuresSize();

		timeStamps.add(System.currentTimeMillis());
		this.dasuCpuUsage.add(dasuCpuUsage);
		// Bandwidth is stored divided by 1000; for example, 25000 becomes 25.0.
		this.hostBWUsage.add((float)(hostBWUsage/(1.0f*1000)));
		for(EventType pt : queueSize.keySet()){
			if (!this.queueSize.containsKey(pt))
				this.queueSize.put(pt, new LinkedList<Float>());
			// Dividing by 1.0f*1 only turns the Integer count into a float.
			this.queueSize.get(pt).add((float)(queueSize.get(pt)/(1.0f*1)));
		}
		for(EventType pt : activeProbes.keySet()){
			if (!this.activeProbes.containsKey(pt))
				this.activeProbes.put(pt, new LinkedList<Float>());
			this.activeProbes.get(pt).add((float)(activeProbes.get(pt)/(1.0f*1)));
		}
		Float minutelly =  0f;
		for(EventType pt : minutelyAllocated.keySet()){
			if (!this.minutelyAllocated.containsKey(pt))
				this.minutelyAllocated.put(pt, new LinkedList<Float>());
			// The per-type series is normalised by the type's consumed bandwidth. For example, 6
			// allocated with getConsumedBW of 2 stores 3.0.
			this.minutelyAllocated.get(pt).add((float)(minutelyAllocated.get(pt)/(1.0f*1)/pt.getConsumedBW()));
			// The total adds the raw, un-normalised counts, so in that example 6 is added.
			minutelly += (minutelyAllocated.get(pt)/(1.0f*1));
		}
		minutellyAllocatedTotal.add(minutelly);

		if (Main.DEBUG){

			LOGGER.info("PERPROBEPROFILER: " + (new Date()) + " " + 
					dasuCpuUsage + " " + 
					hostBWUsage + " queue: " + 
					queueSize + " active: " + activeProbes + 
					" minutelyAllocated: " + minutelyAllocated + " probeDelayedDueToBWLimit: " + probeDelayedDueToBWLimit);

			LinePlot plot_cpu = null;
			plot_cpu = new LinePlot("profiler.scheduler.cpu.vuze.plot", "cpu", timeStamps, this.dasuCpuUsage,
					"(time)","(utilization)", 1);	
			DasuData.getInstance().update(plot_cpu.getId(), plot_cpu.generatePlot());

			LinePlot plot_bw = null;
			plot_bw = new LinePlot("profiler.scheduler.system.bw.plot", "bw", timeStamps, this.hostBWUsage,
					"(time)","(bw)", 1);	
			DasuData.getInstance().update(plot_bw.getId(), plot_bw.generatePlot());

			LinePlot plot_minutelly = null;
			plot_minutelly = new LinePlot("profiler.scheduler.minutely.allocated.TRACEROUTE.plot","minutely", timeStamps, this.minutelyAllocated.get(ProbeType.TRACEROUTE),
					"(time)", "(probes)", 1);
			plot_minutelly.addSeries("queued", this.queueSize.get(ProbeType.TRACEROUTE));
			plot_minutelly.addSeries("active", this.activeProbes.get(ProbeType.TRACEROUTE));
			DasuData.getInstance().update(plot_minutelly.getId(), plot_minutelly.generatePlot());

			plot_minutelly = new LinePlot("profiler.scheduler.minutely.allocated.PING.plot","minutely", timeStamps, this.minutelyAllocated.get(ProbeType.PING),
					"(time)", "(probes)", 1);
			plot_minutelly.addSeries("queued", this.queueSize.get(ProbeType.PING));
			plot_minutelly.addSeries("active", this.activeProbes.get(ProbeType.PING));
			DasuData.getInstance().update(plot_minutelly.getId(), plot_minutelly.generatePlot());

			plot_minutelly = new LinePlot("profiler.scheduler.minutely.allocated.all.plot","minutely", timeStamps, this.minutellyAllocatedTotal,
					"(time)", "(bw units)", 1);
			DasuData.getInstance().update(plot_minutelly.getId(), plot_minutelly.generatePlot());
		}

	}

	public void logDelayDueToCpuLimit(EventType pt){
		if (!probeDelayedDueToCpuLimit.containsKey(pt))
			probeDelayedDueToCpuLimit.put(pt, new LinkedList<Long>());
		probeDelayedDueToCpuLimit.get(pt).add(System.currentTimeMillis());
	}

	public void logDelayDueToBWLimit(EventType pt){
		if (!probeDelayedDueToBWLimit.containsKey(pt))
			probeDelayedDueToBWLimit.put(pt, new LinkedList<Long>());
		probeDelayedDueToBWLimit.get(pt).add(System.currentTimeMillis());
	}


	/**
	 * Creates the per-type map if it is missing. Returns null, after logging, when the id was
	 * never requested or has been evicted by 30 newer requests of the same type.
	 */
	private ProbeProfile getProbeProfile(DasuSubTask pst){
		// make sure a map exists for this probe type
		if (!probes.containsKey(pst.getType())){
			probes.put(pst.getType(), new LinkedHashMap<Long, ProbeProfile>(){
				int MAX_ENTRIES = 30;

				@Override
				protected boolean removeEldestEntry(Map.Entry eldest) {
					return size() > MAX_ENTRIES;
				}
			});					
		}

		ProbeProfile ppf = probes.get(pst.getType()).get(pst.getId());

		if (ppf == null){
			LOGGER.info("PROFILER: probe doesn't exist! " + 
					pst.getType() + " " + pst.getId() + " " + pst);
		}

		return ppf;
	}

	/*
	 * Marks a probe as being requested; keeps at most 30 profiles per probe type.
	 */
	public void logProbeRequested(DasuSubTask pst){
		if (!probes.containsKey(pst.getType())){
			probes.put(pst.getType(), new LinkedHashMap<Long, ProbeProfile>(){
				int MAX_ENTRIES = 30;

				@Override
				protected boolean removeEldestEntry(Map.Entry eldest) {
					if (size() > MAX_ENTRIES){
						return true;
					}

					return false;
				}
			});					
		}
		// Re-requesting an id replaces its profile and resets its times. In an insertion-ordered
		// LinkedHashMap, re-inserting a key keeps its old position, so it is evicted as early as
		// before.
		probes.get(pst.getType()).put(pst.getId(), new ProbeProfile(pst.getType(),pst.getId()));

	}

	/**
	 * This marks the probe as being launched.
	 * @param pst
	 */
	private void logProbeLaunched(DasuSubTask pst){
		ProbeProfile ppf = getProbeProfile(pst);
		if(ppf != null){
			long timeStamp = -1;

			// The probe's own recorded launch time is preferred; other subtask kinds fall back to
			// -1, meaning now.
			if(pst instanceof ProbeTask.ProbeSubTask && 
					((ProbeTask.ProbeSubTask)pst).getExecutionPathTimestamps().containsKey("probeLaunchTime"))
				timeStamp = (Long) ((ProbeTask.ProbeSubTask)pst).getExecutionPathTimestamps().get("probeLaunchTime");

			ppf.logLaunched(timeStamp);
		}
	}

	public void logProbeCompleted(DasuSubTask pst){
		// Records a launch first so that a completed probe always has one. If a launch was logged
		// earlier it is kept, because logLaunched ignores later calls.
		logProbeLaunched(pst);

		ProbeProfile ppf = getProbeProfile(pst);
		if(ppf != null){

			long timeStamp = -1;

			if(pst instanceof ProbeTask.ProbeSubTask && 
					((ProbeTask.ProbeSubTask)pst).getExecutionPathTimestamps().containsKey("probeCompletionTime"))
				timeStamp = (Long) ((ProbeTask.ProbeSubTask)pst).getExecutionPathTimestamps().get("probeCompletionTime");

			ppf.logCompleted(timeStamp);
		}
	}


	/**
	 * Every delay is appended, while a denial keeps only its first time.
	 */
	public void logProbeDelayed(DasuSubTask pst){
		ProbeProfile ppf = getProbeProfile(pst);
		if (ppf != null){
			ppf.logDelayed();
		}
	}

	public void logProbeDenied(DasuSubTask pst){
		ProbeProfile ppf = getProbeProfile(pst);
		if (ppf != null){
			ppf.logDenied();
		}
	}

}
