package edu.melvatix.dasu.util;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;

/**
 * Told by the measurement coordinator what happens to each probe task.
 */
public interface ProbeEventListener {

	public void probeQueued(ProbeTask task);

	public void probeScheduled(ProbeTask.ProbeSubTask subTask);

	public void probeCompleted(ProbeTask.ProbeSubTask subTask);

	public void probeDenied(ProbeTask task);

	public void probeDelayed(ProbeTask.ProbeSubTask subTask);
}
