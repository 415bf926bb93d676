/*
 * Coordinator with the same wait loop and stop handshake as the unlimited variant: run sleeps on
 * halt in ten-second waits until stopCoordinator flips the flags and notifies, and schedulable
 * returns true for every subtask.
 */
package edu.melvatix.dasu.dynamic.coordination;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

public class ZooKeeperDistributedCoordinator extends DistributedCoordinator {

	private Boolean isActive = false;
	public Object halt = new Object();

	private boolean terminate = false;

	// interval in s
	long schedulerInterval = 10;

	public ZooKeeperDistributedCoordinator(SourceType engineId, String namePrefix, JSONObject distributedCoordinatorParams) throws Exception {
		super(engineId, namePrefix, 2);
		this.isActive = true;
	}

	public void run() {
		// repeat
		while (true) {

			if (!isActive) {
				break;
			}


			synchronized (halt) {
				try {
					// schedulerInterval is in seconds, so multiplying by 1000 gives the 10000 ms
					// wait; a notify cuts it short and an interrupt only restarts the check.
					halt.wait(schedulerInterval * 1000);
				} catch (InterruptedException ex) {
				}
			}

			if (terminate)
				break;
		}

	}

	@Override
	public void stopCoordinator() {
		
		isActive = false;
		synchronized (halt) {
			// terminate is written inside the monitor before notify so run sees it as soon as it
			// wakes.
			terminate = true;
			halt.notify();
		}
	}

	@Override
	public boolean schedulable(ProbeTask.ProbeSubTask pst) {
		
		return true;
	}

	
}
