package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;

/**
 * SchedulerInterface decides whether a subtask may be scheduled now.
 */
public interface SchedulerInterface<S extends DasuSubTask> {
	/**
	 * The schedulers call this before dequeuing, so false leaves the subtask queued.
	 */
	public boolean schedulable(S pst);
}
