package edu.melvatix.dasu.measurement.tests;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.tasks.TestTask.TestSubTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.stats.Statistics;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * This pattern is followed by all modules. Asynchronous calls to modules from
 * coordinator {@link DasuTestModule#runTest} that in turn launch background
 * thread(s) for the number of tests required to be performed.
 * <p>
 * Post the results by calling {@link DasuTestModule#updateResultQueue}
 */
public abstract class DasuTestModule<T extends FactTestResult> {

	/** Module version */
	private float version;

	/** DASU logger */
	protected static final Logger LOGGER = Logger
			.getLogger("edu.melvatix.dasu");

	/** fast way of seeing if any test running ( used to get around double-duty . Most tests make it so no two run at same time */
	protected Boolean testRunning = false;

	/**
	 * Subclasses check paused only before starting a run; a test already running is not stopped.
	 */
	protected boolean paused = false;

	/** Buffer table of produced results ( will be processed later )*/
	public ConcurrentLinkedQueue<T> resultTable = new ConcurrentLinkedQueue<T>();

	/**
	 * Reference to let results get updated to correct task ID ( make sure
	 * reference is emptied post update )
	 */
	protected TestSubTask currTestSubTask = null;

	/**
	 * Constructor to generate a test module
	 *
	 * @param version
	 */
	public DasuTestModule(float version) {
		this.version = version;
	}

	/**
	 * Returns true if a test is already running and false otherwise
	 * @return true if running
	 */
	public boolean isTestRunning() {
		return testRunning;
	}

	/**
	 * Used to pause tests from running
	 * @param paused
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Used to see if instrument is paused or not
	 * @return isPaused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Asynchronous function that launches a background thread to perform test
	 */
	public abstract void runTest(TestSubTask testSubTask);

	/**
	 * Version of the module
	 * @return version
	 */
	public float getVersion() {
		return version;
	}

	/**
	 * Generic method to update all queues after an event happens
	 * @param fact
	 * @param type
	 */
	protected synchronized void updateResultQueue(T fact, EventType type) {

		// The coordinator waits on this shared events queue, and notifyAll wakes it. The fact must
		// already be in resultTable, because the coordinator may poll as soon as it wakes; both
		// subclasses add it before calling.
		synchronized (AMCoordinatorV2.events) {
			AMCoordinatorV2.events.add(type);
			AMCoordinatorV2.events.notifyAll();
		}

		reportProbeResult(fact);
	}

	/**
	 * Simple logging function to see track result fact & report
	 * @param fact
	 */
	protected void reportProbeResult(FactTemplate fact) {
	    	if ( Main.DEBUG ) {
	    	    LOGGER.info("TESTMODULE: " + "reportTestResult: " + fact);
		}
		// Every fact goes to Statistics; only the log line depends on Main.DEBUG.
		Statistics.getInstance().addReportableFact(fact);
	}

	/**
	 * Function used by the coordinator to retrieve the test fact from the queue
	 *
	 * @return next result, or null if none
	 */
	public T processResult() {
		// Does not block. Returns null when resultTable is empty.
		return resultTable.poll();
	}
}
