/*
 * Contract for a subtask: its event type, priority, and keyed execution-path timestamps.
 */
package edu.melvatix.dasu.measurement.tasks;

import edu.melvatix.dasu.measurement.types.EventType;

public interface DasuSubTask<E extends EventType> {

	public E getType();
	public Integer getPriority();
    public void recordExecutionPathTimestamp(String key, Object data);
    
	
}
