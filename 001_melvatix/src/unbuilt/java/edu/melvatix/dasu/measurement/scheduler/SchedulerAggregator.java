/*
 * Routes schedulability checks for probe subtasks to the scheduler registered for each subtask's
 * source type. Scheduler.poll can take it as the external scheduler, so a subtask is dequeued only
 * when its source's scheduler agrees.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * SchedulerAggregator aggregates multiple sub-schedulers, one per source type,
 * and asks the one matching a subtask's source whether it is schedulable.
 */
public class SchedulerAggregator implements SchedulerInterface<ProbeSubTask> {

	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private Map<SourceType, SchedulerInterface> scheds = new HashMap<SourceType, SchedulerInterface>();

	@Override
	public boolean schedulable(ProbeSubTask pst) {
		SourceType st = ((ProbeSubTask) pst).getSourceType();
		LOGGER.info("SCHEDULER: schedulable() " + st + " available schedulers: " + scheds.keySet());
		if (scheds.containsKey(st)) {
			return scheds.get(st).schedulable(pst);
		} else {
			// A source with no registered scheduler is always refused, so its subtasks stay
			// queued.
			return false;
		}
	}

	public void addScheduler(SourceType st, SchedulerInterface sched) {
		// Registering the same source type again replaces the earlier scheduler.
		scheds.put(st, sched);
	}

	public String toString() {
		return scheds.toString();
	}
}
