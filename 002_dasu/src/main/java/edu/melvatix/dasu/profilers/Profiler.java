/*
 * Collects timing statistics for Drools rule firings and for probe tasks, and republishes them
 * every 15 seconds. As an agenda listener it times each activation per rule, from just before it
 * fires to just after. As a probe listener it follows each task from queued through scheduled to
 * completed, and also counts denials and delays, under two string profiles per task. Each profile
 * keeps running counters, timestamp lists trimmed to the last hour and minute, and log-scale
 * duration histograms. A background thread started by the constructor snapshots every profile and
 * hands the results to DasuData under "profiler.rules" and "profiler.probes"; the rules map is the
 * one lock guarding both maps.
 */
package edu.melvatix.dasu.profilers;

import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.util.ProbeEventListener;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.drools.definition.rule.Rule;
import org.drools.event.rule.ActivationCancelledEvent;
import org.drools.event.rule.ActivationCreatedEvent;
import org.drools.event.rule.AfterActivationFiredEvent;
import org.drools.event.rule.AgendaEventListener;
import org.drools.event.rule.AgendaGroupPoppedEvent;
import org.drools.event.rule.AgendaGroupPushedEvent;
import org.drools.event.rule.BeforeActivationFiredEvent;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.Activation;

public class Profiler implements AgendaEventListener, ProbeEventListener {

	/**
	 * Histogram of non-negative durations in seconds, binned on a log10 scale by default, with
	 * running count, sum and maximum.
	 */
	public class Distribution {
		public boolean log = true;
		/**
		 * Bin width in the (log10) value space: 0.01 gives 100 bins per decade.
		 */
		public double resolution = 0.01;
		public int total = 0;
		public double sum = 0;
		public double max = 0;
		/**
		 * Bin index to sample count; every key present holds at least 1, since entries are only
		 * created inside insert just before being incremented.
		 */
		public HashMap<Integer, Integer> bins = new HashMap<Integer, Integer>();
		/**
		 * Counts values whose binning threw; those are left out of total and sum, though max may
		 * already have been raised by them.
		 */
		public int errors = 0;

		public void insert(double val) {
			// Max is updated from the raw value, before the zero substitution below.
			if (val > max)
				max = val;
			// log10(0) is negative infinity, so zero is pushed to 0.0001 so that it lands in a
			// finite low bin.
			if (val == 0)
				val = 0.0001;
			try {
				double initVal = val;
				if (log)
					val = Math.log10(val);
				val /= resolution;
				// Bin index is the floor of log10(val)/resolution, e.g. 2.5 s: log10 = 0.398,
				// /0.01 = 39.8, so bin 39.
				int res = new Double(Math.floor(val)).intValue();
				if (!bins.containsKey(res))
					bins.put(res, 0);
				bins.put(res, bins.get(res) + 1);
				total++;
				sum += initVal;
			}
			catch (Exception e) {
				errors++;
			}
		}

		/**
		 * Returns sorted (x, cumulative percent) points, where x is the lower edge of each bin
		 * mapped back to value space, e.g. bins {39:1, 50:3} give (0.99*2.45, 0), (2.45, 25),
		 * (3.16, 100); an empty histogram gives an empty list.
		 */
		public ArrayList<ArrayList<Double>> cdf() {
			ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
			ArrayList<Integer> xs = new ArrayList<Integer>(bins.keySet());
			Collections.sort(xs);
			int soFar = 0;
			for (int bin : xs) {
				double x = new Integer(bin).doubleValue();
				x = x * resolution;
				if (log)
					x = Math.pow(10, x);
				// True only before the first bin, because every bin count is at least 1; it
				// anchors the curve at 0% just left of the smallest bin.
				if (soFar == 0) {
					// add a zero
					ArrayList<Double> point = new ArrayList<Double>();
					point.add(0.99 * x);
					point.add(0d);
					result.add(point);
				}
				soFar += bins.get(bin);
				double frac = ((double) soFar / total) * 100;
				ArrayList<Double> point = new ArrayList<Double>();
				point.add(x);
				point.add(frac);
				result.add(point);
			}
			return result;
		}

		/**
		 * Mirror of cdf giving the percent of samples beyond each bin: bins {39:1, 50:3} give
		 * (0.99*2.45, 100), (2.45, 75), (3.16, 0).
		 */
		public ArrayList<ArrayList<Double>> ccdf() {
			ArrayList<ArrayList<Double>> result = new ArrayList<ArrayList<Double>>();
			ArrayList<Integer> xs = new ArrayList<Integer>(bins.keySet());
			Collections.sort(xs);
			int soFar = total;
			for (int bin : xs) {
				double x = new Integer(bin).doubleValue();
				x = x * resolution;
				if (log)
					x = Math.pow(10, x);
				// Holds only before the first bin is subtracted, adding a 100% anchor point just
				// left of it.
				if (soFar == total) {
					// add a hundo
					ArrayList<Double> point = new ArrayList<Double>();
					point.add(0.99 * x);
					point.add(100d);
					result.add(point);
				}
				soFar -= bins.get(bin);
				double frac = ((double) soFar / total) * 100;
				ArrayList<Double> point = new ArrayList<Double>();
				point.add(x);
				point.add(frac);
				result.add(point);
			}
			return result;
		}

		/**
		 * Mean of the inserted raw values, or 0 when nothing was inserted, which also avoids
		 * dividing by zero.
		 */
		public double avg() {
			if (total == 0)
				return 0;
			return sum / total;
		}

		public double max() {
			return max;
		}

	}

	/**
	 * Per-rule record: total activations, timestamps for hourly and minutely rates, and how long
	 * each activation took to fire.
	 */
	public class RuleProfile {
		public Rule rule;
		public int total = 0;
		/**
		 * Activation timestamps in ms; after update they hold only the last hour (or minute), so
		 * their sizes are rates.
		 */
		public ArrayList<Long> hourly = new ArrayList<Long>();
		public ArrayList<Long> minutely = new ArrayList<Long>();
		/**
		 * Activation id to start time in ms; an entry lives from logActivate until the matching
		 * logFinished.
		 */
		public HashMap<Long, Long> active = new HashMap<Long, Long>();
		public Distribution durations;

		public RuleProfile(Rule rule) {
			durations = new Distribution();
			this.rule = rule;
		}

		public void update() {
			Profiler.update(hourly, 3600000);
			Profiler.update(minutely, 60000);

		}

		/**
		 * Starts timing under the given id; a second activation with the same id before it
		 * finishes replaces the earlier start time.
		 */
		public void logActivate(long id) {
			long now = System.currentTimeMillis();
			active.put(id, now);
			total++;
			hourly.add(now);
			minutely.add(now);

		}

		public void logFinished(long id) {
			long now = System.currentTimeMillis();
			// Ids never started, or already finished, are ignored, so no duration is recorded for
			// them.
			if (!active.containsKey(id)) {
				return;
			}
			long start = active.remove(id);
			long latency = now - start;
			// Latency is stored in seconds, e.g. 2500 ms becomes 2.5.
			durations.insert(latency / 1000.0d);

		}
	}

	/**
	 * Trims a timestamp list to entries no older than limit ms; e.g. with now 100000 and limit
	 * 60000, 30000 is dropped (70000 > 60000) while 50000 stays.
	 */
	private static void update(ArrayList<Long> times, long limit) {
		// clean old event entries
		long now = System.currentTimeMillis();
		// Sorting puts the oldest entries first, so removing from the head stops at the first
		// entry still inside the window.
		Collections.sort(times);
		while (times.size() > 0 && now - times.get(0) > limit) {
			times.remove(0);
		}
	}

	/**
	 * Per-profile probe statistics: counters and hour/minute timestamp lists for queued,
	 * scheduled, finished, denied and delayed events, plus durations from queue to schedule, from
	 * schedule to finish, and end to end.
	 */
	public class ProbeProfile {
		/**
		 * Counts queued targets, not tasks: a task with 3 entries in getToProbe adds 3.
		 */
		public int queued = 0;
		public int scheduled = 0;
		public int finished = 0;
		public int denied = 0;
		public int delayed = 0;
		public ArrayList<Long> qHourly = new ArrayList<Long>();
		public ArrayList<Long> qMinutely = new ArrayList<Long>();
		public ArrayList<Long> sHourly = new ArrayList<Long>();
		public ArrayList<Long> sMinutely = new ArrayList<Long>();
		public ArrayList<Long> fHourly = new ArrayList<Long>();
		public ArrayList<Long> fMinutely = new ArrayList<Long>();
		public ArrayList<Long> deniedHourly = new ArrayList<Long>();
		public ArrayList<Long> deniedMinutely = new ArrayList<Long>();
		public ArrayList<Long> delayedHourly = new ArrayList<Long>();
		public ArrayList<Long> delayedMinutely = new ArrayList<Long>();
		/**
		 * Task id to the time it was queued; removed once its last subtask finishes.
		 */
		public HashMap<Long, Long> active = new HashMap<Long, Long>();
		/**
		 * Task id to the number of subtasks still to finish, set from the target count at queue
		 * time.
		 */
		public HashMap<Long, Integer> remaining = new HashMap<Long, Integer>();
		/**
		 * (task id, subtask id) to the time the subtask was scheduled.
		 */
		public HashMap<Pair, Long> activeSub = new HashMap<Pair, Long>();
		public Distribution totalDurations;
		public Distribution queueDurations;
		public Distribution runDurations;

		public ProbeProfile() {
			totalDurations = new Distribution();
			queueDurations = new Distribution();
			runDurations = new Distribution();
		}

		/**
		 * Map key combining a task id and a subtask id; equal only when both ids match.
		 */
		public class Pair {
			long pt = 0;
			long pst = 0;

			public Pair(long pt, long pst) {
				this.pt = pt;
				this.pst = pst;
			}

			public boolean equals(Object o) {
				if (!(o instanceof Pair)) {
					return false;
				}
				Pair p = (Pair) o;
				if (p.pt == this.pt && p.pst == this.pst)
					return true;
				return false;
			}

			/**
			 * Product of the two ids truncated to int; equal pairs hash alike, while (3,4) and
			 * (4,3) collide but stay unequal.
			 */
			public int hashCode() {
				return (int) (this.pt * this.pst);
			}

			public String toString() {
				return new StringBuilder("<").append(this.pt).append(",")
						.append(this.pst).append(">").toString();
			}
		}

		public void update() {
			Profiler.update(qHourly, 3600000);
			Profiler.update(qMinutely, 60000);
			Profiler.update(sHourly, 3600000);
			Profiler.update(sMinutely, 60000);
			Profiler.update(fHourly, 3600000);
			Profiler.update(fMinutely, 60000);
			Profiler.update(deniedHourly, 3600000);
			Profiler.update(deniedMinutely, 60000);
			Profiler.update(delayedHourly, 3600000);
			Profiler.update(delayedMinutely, 60000);
		}

		public void logQueued(ProbeTask pt) {
			long now = System.currentTimeMillis();
			active.put(pt.getId(), now);
			remaining.put(pt.getId(), pt.getToProbe().size());
			// One timestamp per target is added, so hourly and minutely queue rates are in
			// targets, matching queued.
			queued += pt.getToProbe().size();
			for (int i = 0; i < pt.getToProbe().size(); i++) {
				qHourly.add(now);
				qMinutely.add(now);
			}
		}

		public void logScheduled(long pt, long pst) {
			// Rescheduling the same pair only warns; the new time replaces the old one and
			// scheduled still increments.
			if (activeSub.containsKey(new Pair(pt, pst))) {
				Logging.warn("Already in the log, overriding... %i %i", pt, pst);
			}
			activeSub.put(new Pair(pt, pst), System.currentTimeMillis());
			scheduled++;
			long now = System.currentTimeMillis();
			sHourly.add(now);
			sMinutely.add(now);
		}

		/**
		 * Expects logQueued for the task and logScheduled for this pair beforehand; the three
		 * durations are in seconds, so queue, run and total always add up for a given subtask.
		 */
		public void logFinished(long pt, long pst) {
			if (!active.containsKey(pt)) {
				// not in the queue
				Logging.error("logFinished(): task not in the queue!");
				return;
			}
			long now = System.currentTimeMillis();
			long queueTime = active.get(pt);
			// Removing the pair means the subtask no longer counts as in progress (activeSub size
			// is published as that number).
			long pendingTime = activeSub.remove(new Pair(pt, pst));
			totalDurations.insert((now - queueTime) / 1000.0d);
			runDurations.insert((now - pendingTime) / 1000.0d);
			queueDurations.insert((pendingTime - queueTime) / 1000.0d);
			// Countdown of outstanding subtasks: with 3 targets, the third finish brings count to
			// 0 and the task leaves both maps.
			int count = remaining.remove(pt) - 1;

			if (count == 0) {
				active.remove(pt);
			} else {
				remaining.put(pt, count);
			}

			finished++;
			fHourly.add(now);
			fMinutely.add(now);
		}

		/**
		 * Denials and delays are only counted and timestamped; no duration is tracked for them.
		 */
		public void logDenied() {
			long now = System.currentTimeMillis();
			denied++;
			deniedHourly.add(now);
			deniedMinutely.add(now);
		}

		public void logDelayed() {
			long now = System.currentTimeMillis();
			delayed++;
			delayedHourly.add(now);
			delayedMinutely.add(now);
		}
	}

	/**
	 * Rule to its profile; this map's monitor also guards probes and every profile inside both
	 * maps.
	 */
	public HashMap<Rule, RuleProfile> rules = new HashMap<Rule, RuleProfile>();
	/**
	 * Profile name from getProbeProfiles to its statistics; profiles are created on first use.
	 */
	public HashMap<String, ProbeProfile> probes = new HashMap<String, ProbeProfile>();
	private boolean run = true;
	private Thread updater = null;
	/**
	 * Pause between publishing passes, in ms.
	 */
	private long interval = 15 * 1000l;// 15 seconds

	/**
	 * Starts the publishing thread at once, so snapshots begin before any engine is attached.
	 */
	public Profiler() {
		updater = new Thread() {

			@Override
			public void run() {
				try {
					while (run) {
						// The whole snapshot is taken under the lock so that listener callbacks
						// cannot change counts mid-pass; the sleep is outside it.
						synchronized (rules) {
							// profile rules
							HashMap<String, ArrayList<Object>> data = new HashMap<String, ArrayList<Object>>();
							for (Map.Entry<Rule, RuleProfile> e : rules.entrySet()) {
								// update old values
								e.getValue().update();
								Rule r = e.getKey();
								RuleProfile p = e.getValue();
								// Key is "package/name"; String.valueOf makes a null package print
								// as "null" instead of throwing.
								String key = new StringBuilder(
										String.valueOf(r.getPackageName())).append("/")
										.append(r.getName()).toString();
								// Fixed positions: total, last-hour count, last-minute count,
								// duration ccdf, mean, max.
								ArrayList<Object> vals = new ArrayList<Object>();
								vals.add(p.total);
								vals.add(p.hourly.size());
								vals.add(p.minutely.size());
								vals.add(p.durations.ccdf());
								vals.add(p.durations.avg());
								vals.add(p.durations.max());
								data.put(key, vals);
							}
							DasuData.getInstance().update("profiler.rules", data);

							// profile probes
							data = new HashMap<String, ArrayList<Object>>();
							for (Map.Entry<String, ProbeProfile> e : probes
									.entrySet()) {
								// update old values
								e.getValue().update();
								ProbeProfile p = e.getValue();
								String key = e.getKey();
								ArrayList<Object> vals = new ArrayList<Object>();

								// 25 values in fixed positions: in-progress subtasks; then total,
								// hour and minute counts for queued, scheduled, finished and
								// denied; three ccdfs; queue, run and total mean and max; delayed
								// counts last.
								vals.add(p.activeSub.size());

								vals.add(p.queued);
								vals.add(p.qHourly.size());
								vals.add(p.qMinutely.size());

								vals.add(p.scheduled);
								vals.add(p.sHourly.size());
								vals.add(p.sMinutely.size());

								vals.add(p.finished);
								vals.add(p.fHourly.size());
								vals.add(p.fMinutely.size());

								vals.add(p.denied);
								vals.add(p.deniedHourly.size());
								vals.add(p.deniedMinutely.size());

								vals.add(p.totalDurations.ccdf());
								vals.add(p.queueDurations.ccdf());
								vals.add(p.runDurations.ccdf());

								vals.add(p.queueDurations.avg());
								vals.add(p.queueDurations.max());
								vals.add(p.runDurations.avg());
								vals.add(p.runDurations.max());
								vals.add(p.totalDurations.avg());
								vals.add(p.totalDurations.max());

								vals.add(p.delayed);
								vals.add(p.delayedHourly.size());
								vals.add(p.delayedMinutely.size());

								data.put(key, vals);
							}
							DasuData.getInstance().update("profiler.probes",
									data);

						}
						// An interrupt here, from stop, throws InterruptedException and ends the
						// thread without waiting out the interval.
						Thread.sleep(interval);
					}
				}
				catch (InterruptedException e) {
				}
			}
		};
		updater.setName("Dasu::Profiler");
		updater.start();
	}

	/**
	 * Clearing run stops the loop after the current pass; the interrupt wakes a sleeping thread so
	 * it exits at once.
	 */
	public void stop() {
		Logging.warn("STOP: stopping Profiler...");
		run = false;
		if (updater.isAlive())
			updater.interrupt();
	}

	/**
	 * Registers this profiler on the session's agenda so the activation callbacks below receive
	 * its firings.
	 */
	public void addEngine(StatefulKnowledgeSession ksession) {
		ksession.addEventListener(this);
	}

	public void beforeActivationFired(BeforeActivationFiredEvent event) {
		Activation activation = event.getActivation();
		// The propagation number pairs the before and after events of one activation.
		long id = activation.getPropagationContext().getPropagationNumber();
		Rule r = activation.getRule();
		synchronized (rules) {
			if (!rules.containsKey(r)) {
				rules.put(r, new RuleProfile(r));
			}
			rules.get(r).logActivate(id);
		}

	}

	@Override
	public void afterActivationFired(AfterActivationFiredEvent event) {
		Activation activation = event.getActivation();
		long id = activation.getPropagationContext().getPropagationNumber();

		Rule r = activation.getRule();
		synchronized (rules) {
			// Creates a profile even when no start was seen; logFinished then ignores the unknown
			// id.
			if (!rules.containsKey(r)) {
				rules.put(r, new RuleProfile(r));
			}
			rules.get(r).logFinished(id);
		}
	}

	@Override
	public void activationCancelled(ActivationCancelledEvent event) {
		// no action
	}

	@Override
	public void activationCreated(ActivationCreatedEvent event) {
		// Irrelevant, no action
	}

	@Override
	public void agendaGroupPopped(AgendaGroupPoppedEvent event) {
		// Irrelevant, no action
	}

	@Override
	public void agendaGroupPushed(AgendaGroupPushedEvent event) {
		// Irrelevant, no action
	}

	/**
	 * Each probe event is applied to both profiles returned by getProbeProfiles, under the same
	 * lock the publisher uses.
	 */
	@Override
	public void probeQueued(ProbeTask pt) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pt)) {
				if (!probes.containsKey(pp))
					probes.put(pp, new ProbeProfile());
				probes.get(pp).logQueued(pt);
			}
		}
	}

	@Override
	public void probeScheduled(ProbeTask.ProbeSubTask pst) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pst.getParent())) {
				if (!probes.containsKey(pp))
					probes.put(pp, new ProbeProfile());
				probes.get(pp).logScheduled(pst.getParent().getId(), pst.getId());
			}
		}
	}

	@Override
	public void probeCompleted(ProbeTask.ProbeSubTask pst) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pst.getParent())) {
				if (!probes.containsKey(pp))
					probes.put(pp, new ProbeProfile());
				probes.get(pp).logFinished(pst.getParent().getId(), pst.getId());
			}
		}
	}

	@Override
	public void probeDenied(ProbeTask pt) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pt)) {
				if (!probes.containsKey(pp))
					probes.put(pp, new ProbeProfile());
				probes.get(pp).logDenied();
			}
		}
	}

	/**
	 * Gives two profile names per task, "ALL <probeType>" and "<sourceType> <probeType>", so each
	 * event counts both in the probe-type total and in its source-specific profile.
	 */
	private ArrayList<String> getProbeProfiles(ProbeTask pt) {
		ArrayList<String> pps = new ArrayList<String>();
		pps.add(new StringBuilder("ALL ").append(pt.probeType.toString())
				.toString());
		pps.add(new StringBuilder(String.valueOf(pt.sourceType.toString())).append(" ")
				.append(pt.probeType.toString()).toString());
		return pps;
	}

	@Override
	public void probeDelayed(ProbeTask.ProbeSubTask pst) {
		synchronized (rules) {
			for (String pp : getProbeProfiles(pst.getParent())) {
				if (!probes.containsKey(pp))
					probes.put(pp, new ProbeProfile());
				probes.get(pp).logDelayed();
			}
		}
	}

}
