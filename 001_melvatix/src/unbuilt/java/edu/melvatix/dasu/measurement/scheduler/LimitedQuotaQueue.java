/*
 * Adds a size cap to the quota queue. QuotaQueue.push asks admittable once before it enqueues all
 * of a task's subtasks, and this override refuses the push once the queue holds more than the cap.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;

/**
 * LimitedQuotaQueue is the same as QuotaQueue, but the number of pending
 * MeasurementTasks cannot exceed an upper bound.
 */
public class LimitedQuotaQueue<T extends DasuTask<S>, S extends DasuSubTask> extends QuotaQueue<T, S> {

	/**
	 * Stays at 4000 when the two-argument constructor is used; the other constructors overwrite it
	 * after super runs.
	 */
	private int MAX_QUEUE_SIZE = 4000;

	public LimitedQuotaQueue(int maxPerMin, int maxPerHour) {
		super(maxPerMin, maxPerHour);
	}

	public LimitedQuotaQueue(int maxPerMin, int maxPerHour, int maxQueueSize) {
		super(maxPerMin, maxPerHour);
		MAX_QUEUE_SIZE = maxQueueSize;
	}

	public LimitedQuotaQueue(int maxPerMin, int maxPerHour, int maxQueueSize,
			int delayCacheSize) {
		super(maxPerMin, maxPerHour, delayCacheSize);
		MAX_QUEUE_SIZE = maxQueueSize;
	}

	public boolean admittable() {
		// Uses <=, so a push is still admitted at exactly the cap (4000 of 4000); refusal begins
		// at 4001.
		if (this.size() <= MAX_QUEUE_SIZE)
			return true;
		return false;
	}

}
