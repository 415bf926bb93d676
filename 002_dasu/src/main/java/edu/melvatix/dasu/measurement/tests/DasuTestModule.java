package edu.melvatix.dasu.measurement.tests;

import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.FactTestResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.tasks.TestTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An abstract class designed to enforce a set of functionalities for test measurement modules
 */
public  abstract class DasuTestModule<T extends FactTestResult> {
	private float version;	// version for this implementation of test module
	protected Boolean testRunning = false;	//whether or not a test is running on this module
	protected boolean paused = false;	// whether the coordinator is paused running this module right now
	// a table that holds test results
	public ConcurrentLinkedQueue<T> resultTable = new ConcurrentLinkedQueue<T>();
	protected TestTask.TestSubTask currTestSubTask = null;	// the subtasks currently run on this module
	
	/**
	 * A constructor that takes in a version information
	 * @param version
	 */
	public DasuTestModule(float version){
		this.version = version;
	}
	
	/**
	 * return whether or not this module is currently running a test
	 * @return
	 */
	public boolean isTestRunning(){
		return testRunning;
	}
	
	/**
	 * pauses this module (to accommodate the pause of the app)
	 * @param pause
	 */
	public void setPaused(boolean pause){
		this.paused = pause;
	}
	
	/**
	 * true iff the user has paused the app, thus tests should be paused
	 * @return
	 */
	public boolean isPaused(){
		return paused;
	}
	
	/**
	 * the callback used by the coordinator to tell this module to run a test, given a test task
	 * @param testSubTask
	 */
	public abstract void runTest (TestTask.TestSubTask testSubTask);
	
	/**
	 * getter for the version data
	 * @return
	 */
	public float getVersion(){
		return version;
	}
	
	/**
	 * To be called by the module's measurement functions when data have been collected
	 * Notifying the coordinator that the measurement is done
	 */
	protected synchronized void updateResultQueue(T fact, EventType originalTask){
		// notifyAll requires holding the monitor of events. Without it the call throws
		// IllegalMonitorStateException.
		synchronized (AMCoordinatorV2.events) {
			AMCoordinatorV2.events.add(originalTask);
			AMCoordinatorV2.events.notifyAll();
		}
		
		// Reporting happens after the events lock is released, so logging and statistics never
		// hold up the coordinator.
		reportProbeResult(fact);
	}
	
	/**
	 * report the measurement fact
	 * @param probeResult
	 */
	protected void reportProbeResult(FactTemplate probeResult){
        Logging.debug("TEST", "reportTestResult: %s", probeResult.toJSON());
        Statistics.getInstance().addReportableFact(probeResult);
	}
	
	/**
	 * get the test results
	 * @return
	 */
	public T processResult(){
		// Returns null when no result is queued.
		return resultTable.poll();
	}
	
}
