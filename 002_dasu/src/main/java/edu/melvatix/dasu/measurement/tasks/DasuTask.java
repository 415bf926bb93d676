package edu.melvatix.dasu.measurement.tasks;

import java.util.Collection;

import org.json.simple.JSONObject;

import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.SourceType;

/**
 * A task for the measurement coordinator: who asked for it, its priority and type, and the
 * sub-tasks it splits into.
 */
public interface DasuTask<S extends DasuSubTask<? extends EventType>> {

	public SourceType getSourceType();

	public Integer getPriority();

	public void setPriority(int priority);

	public EventType getType();

	public Collection<S> getSubTaskList();

	public JSONObject toJSON();
}
