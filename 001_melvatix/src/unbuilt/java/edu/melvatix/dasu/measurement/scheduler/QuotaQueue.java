package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;

/**
 * QuotaQueue is a subclass to Queue, it hands out subtasks with a quota of
 * <minute_max, hour_max> <br>
 * It rate limits the number of probes.
 */
public class QuotaQueue<T extends DasuTask<S>, S extends DasuSubTask> extends UnlimitedQueue<T, S> {

	private int maxPerMin;
	private int maxPerHour;
	/**
	 * Times of schedule() calls, appended in call order so the oldest is at index 0. The pruning
	 * in schedulable() relies on this.
	 */
	private ArrayList<Long> hourly = new ArrayList<Long>();
	private ArrayList<Long> minutely = new ArrayList<Long>();

	public QuotaQueue(int maxPerMin, int maxPerHour, int delayCacheSize) {
		super(delayCacheSize);
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}

	public QuotaQueue(int maxPerMin, int maxPerHour) {
		super();
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}

	@Override
	public boolean schedulable() {
		// Sliding windows: with maxPerMin 10, an 11th schedule within 60 s is refused until the
		// oldest entry is more than a minute old.
		Long now = System.currentTimeMillis();
		// for elements in the hourly that expired, remove the head, we know it
		// is in sorted order
		while (hourly.size() > 0 && now - hourly.get(0) > 60 * 60 * 1000)
			hourly.remove(0);
		// for elements in the minutely that expired, remove the head, we know
		// it is in sorted order
		while (minutely.size() > 0 && now - minutely.get(0) > 60 * 1000)
			minutely.remove(0);

		if (minutely.size() < maxPerMin && hourly.size() < maxPerHour) {
			return true;
		}
		return false;
	}

	@Override
	protected void schedule() {
		Long now = System.currentTimeMillis();
		hourly.add(now);
		minutely.add(now);
	}

	@Override
	public boolean admittable() {
		return true;
	}

	@Override
	public boolean push(T pt) {
		if (pt == null) {
			return false;
		}

		// check admission control first.
		if (!this.admittable()) {
			return false;
		}

		// generate the pairs, expand the list of probes, storing with
		// timestamps
		for (S pst : pt.getSubTaskList()) {

			// Quota counts as of the last schedulable() pruning, so they may still include expired
			// times.
			pst.recordExecutionPathTimestamp("hourlyQueueSizeSubTaskCreationTime", hourly.size());
			pst.recordExecutionPathTimestamp("minutelyQueueSizeSubTaskCreationTime", minutely.size());
			pst.recordExecutionPathTimestamp("overallQueueSizeSubTaskCreationTime", this.q.size() + 1);

			long t = System.nanoTime();
			this.q.add(new Pair<Long, S>(t, pst));

		}
		return true;
	}
}
