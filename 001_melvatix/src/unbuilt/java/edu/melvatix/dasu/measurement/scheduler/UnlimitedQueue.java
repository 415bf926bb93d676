package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;

/**
 * UnlimitedQueue is a subclass to Queue, it is an unlimited queue<br>
 * All schedulable() and admittable() are always true.
 */
public class UnlimitedQueue<T extends DasuTask<S>,S extends DasuSubTask> extends Queue<T,S> {

	public UnlimitedQueue() {
		super();
	}

	public UnlimitedQueue(Integer delayCacheSize) {
		super(delayCacheSize);
	}

	/**
	 * Because this never refuses, Queue.peek and poll never record delayed entries.
	 */
	@Override
	public boolean schedulable() {
		return true;
	}

	@Override
	public boolean admittable() {
		return true;
	}

	/**
	 * There is nothing to record, since schedulable() keeps no history.
	 */
	@Override
	protected void schedule() {

	}

}
