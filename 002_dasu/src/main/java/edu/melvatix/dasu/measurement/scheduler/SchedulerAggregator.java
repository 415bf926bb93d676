/*
 * Routes each probe subtask to the scheduler registered for its source type and answers with that
 * scheduler's verdict; a subtask whose source type has no scheduler is refused.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.HashMap;
import java.util.Map;

public class SchedulerAggregator implements SchedulerInterface<ProbeSubTask> {

	private Map<SourceType, SchedulerInterface<ProbeSubTask>> scheds = new HashMap<SourceType, SchedulerInterface<ProbeSubTask>>();
	public SchedulerAggregator(){
		
	}
	
	
	public boolean schedulable(ProbeSubTask p){
		
		SourceType st = p.getSourceType();
		
		Logging.debug("SCHEDULER", "schedulable() %s available schedulers: %s", st.toString(), scheds.keySet().toString());
		
		if(scheds.containsKey(st))
			return scheds.get(st).schedulable(p);
		else{
			return false;
		}
	}
	
	public void addScheduler(SourceType st, SchedulerInterface<ProbeSubTask> sched){
		// Registering a source type again replaces its earlier scheduler.
		scheds.put(st, sched);
	}
	
	@Override
	public String toString(){
		return scheds.toString();
	}
}
