/*
 * Run loop for a coordinator that admits every probe subtask. run wakes every ten seconds on the
 * halt monitor until stopCoordinator clears isActive, sets terminate and notifies, which ends the
 * loop at once rather than after the next timeout.
 */
package edu.melvatix.dasu.dynamic.coordination;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

public class UnlimitedDistributedCoordinator extends DistributedCoordinator {

	private Boolean isActive = false;
	public Object halt = new Object();

	private boolean terminate = false;

	// interval in s
	long schedulerInterval = 10;

	public UnlimitedDistributedCoordinator(SourceType engineId, String namePrefix, JSONObject distributedCoordinatorParams) {
		super(engineId, namePrefix, 2);
		this.isActive = true;
		
		LOGGER.info("COORDINATION: " + distributedCoordinatorParams);
	}

	public void run() {
		// repeat
		while (true) {

			if (!isActive) {
				break;
			}


			synchronized (halt) {
				try {
					// wait takes milliseconds, so the 10 s interval becomes 10000 ms. An interrupt
					// is swallowed, and the loop simply rechecks its flags.
					halt.wait(schedulerInterval * 1000);
				} catch (InterruptedException ex) {
				}
			}

			if (terminate)
				break;
		}

	}

	@Override
	public boolean schedulable(ProbeTask.ProbeSubTask pst) {
		
		return true;
	}

	@Override
	public void stopCoordinator() {
		
		isActive = false;
		synchronized (halt) {
			// Setting terminate while holding halt, before notify, means the woken loop sees it
			// when it reacquires the monitor and breaks.
			terminate = true;
			halt.notify();
		}
	}
	
}
