package edu.melvatix.dasu.coordination;

import java.util.logging.Logger;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

/**
 * Decides, for one running experiment, which of its probes may run now; it runs as a thread of
 * its own from the experiment's start until stopCoordinator.
 */
public abstract class DistributedCoordinator extends Thread {

	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	protected final SourceType engineId;
	private final float version;

	public DistributedCoordinator(SourceType engineId, String namePrefix, float version) {
		super(namePrefix + engineId);
		this.engineId = engineId;
		this.version = version;
		setDaemon(true);
	}

	public float getVersion() {
		return version;
	}

	public abstract boolean schedulable(ProbeTask.ProbeSubTask pst);

	public abstract void stopCoordinator();
}
