/*
 * Quota queue that also refuses new tasks once it holds a set number of subtasks, 4000 unless a
 * constructor sets another size; the per-minute and per-hour poll quotas from QuotaQueue apply
 * unchanged.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;

public class LimitedQuotaQueue<T extends DasuTask<S>, S extends DasuSubTask<? extends EventType>> extends QuotaQueue<T, S> {

	private int MAX_QUEUE_SIZE = 4000;
	
	public LimitedQuotaQueue(int maxPerMin, int maxPerHour) {
		super(maxPerMin, maxPerHour);
	}

	public LimitedQuotaQueue(int maxPerMin, int maxPerHour, int maxQueueSize) {
		super(maxPerMin, maxPerHour);
		MAX_QUEUE_SIZE = maxQueueSize;
	}
	
	public LimitedQuotaQueue(int maxPerMin, int maxPerHour, int maxQueueSize, int delayCacheSize) {
		super(maxPerMin, maxPerHour, delayCacheSize);
		MAX_QUEUE_SIZE = maxQueueSize;
	}
	
	@Override
	public boolean admittable() {
		// QuotaQueue.push asks this once per task, so a task taken at size 3999 of 4000 still adds
		// every one of its subtasks.
		if(size() < MAX_QUEUE_SIZE)
			return true;
		else
			return false;
	}

}
