/*
 * Lets one scheduler ask another whether a subtask may be handed out now.
 */
package edu.melvatix.dasu.measurement.scheduler;

public interface SchedulerInterface<ProbeSubTask> {
	
	public boolean schedulable(ProbeSubTask p);
}
