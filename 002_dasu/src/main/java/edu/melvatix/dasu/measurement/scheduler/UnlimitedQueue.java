/*
 * Queue with no limits: it admits every subtask and never blocks peek or poll, so nothing is
 * recorded as delayed, and it records nothing when a subtask leaves.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;

public class UnlimitedQueue<T extends DasuTask<S>, S extends DasuSubTask<? extends EventType>> extends Queue<T, S>{

	public UnlimitedQueue(){
		
	}

	public UnlimitedQueue(Integer delayCacheSize) {
		super(delayCacheSize);
	}

	@Override
	public boolean schedulable() {
		return true;
	}

	@Override
	public boolean admittable() {
		return true;
	}

	@Override
	protected void schedule() {
		
	}

}
