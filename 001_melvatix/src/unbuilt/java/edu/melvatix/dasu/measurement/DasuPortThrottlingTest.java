package edu.melvatix.dasu.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactForcedSeedingThroughPortTestResult;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.PluginInterface;
import edu.melvatix.dasu.util.Util;

import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.gudy.azureus2.core3.config.ParameterListener;
import org.gudy.azureus2.plugins.download.Download;
import org.gudy.azureus2.plugins.download.DownloadException;

/**
 * This module tests if a user implements port based throttling. The test does: 
 * 1. changes the BT port to a fixed port that is likely not port throttled.
 * 2. wait for sleepInterval minutes, 
 * 3. modify back to the old port.
 */

public class DasuPortThrottlingTest extends Thread {
	
	/**
	 * Set true at the start of run and false when run ends, on every path.
	 */
	private boolean isActive;
	private PluginInterface pi = Main.getPluginInterface();

	private boolean DEBUG = true;
	/**
	 * In minutes: run waits sleepInterval*60*1000 ms, so the default 1 gives 60000 ms.
	 */
	private int sleepInterval = 1;
	private long serverTCPListenPort;
	private long tempServerTCPListenPort;
	private ParameterListener listener;
	
	private long testStartTime;
	
	/**
	 * Set only when the sleep ends with no outside port change and the original port has been
	 * restored; it decides which result fact is queued.
	 */
	private boolean success = false;

	/**
	 * Wake up condition.
	 */
	private Boolean awake = false;
	
	public DasuPortThrottlingTest(long toPort){
		super("DasuPortThrottlingTest");
		this.tempServerTCPListenPort = toPort;
	}
	
	public DasuPortThrottlingTest(long toPort, int sleepInterval){
		super("DasuPortThrottlingTest");
		this.tempServerTCPListenPort = toPort;
		this.sleepInterval = sleepInterval;
	}
	
	/**
	 * Sets whether the test is running.
	 *
	 * @param isActive the new active
	 */

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	/**
	 * Tells whether the test is running.
	 *
	 * @return true, if is active
	 */

	public boolean isActive() {
		return isActive;
	}
	
	/**
	 * Add port change event listener.
	 */
	private void addListener(){
		listener = new ParameterListener() {

			@Override
			public void parameterChanged(String name) {
				// The lock is the object awake refers to on entry; after the assignment awake
				// refers to Boolean.TRUE, so later synchronized(awake) blocks lock that object
				// instead.
				synchronized (awake) {
					// notify the monitor that is held; awake refers to a different object afterwards
					Boolean lock = awake;
					awake = true;
		            lock.notify();
				}
				
	            if(DEBUG)
	            	System.out.println("Port Number changed to: " + COConfigurationManager.getParameter(name));
			}
			
		};
		
		// Registered only after the test port is set and downloads restarted, so the test's own
		// change does not wake the sleeper.
		COConfigurationManager.addParameterListener("TCP.Listen.Port", listener);
	}
	
	public synchronized void start() {
		super.start();
	}
	
	/**
	 * 1. Change port number to tempServerTCPListenPort.
	 * 2. Add port modification listener.
	 * 3. Going to sleep for sleepInterval minutes.
	 * 4. Waken up by either finishing the sleep, or detecting listening port modification by other process.
	 * 5. Changing back to the original listening port.
	 * 6. Removing the port modification listener as this test has ended.
	 */
	@Override
    public void run() {
		
		try{
			setActive(true);
			testStartTime = Util.currentGMTTime();
			
			//only run the test if some download is seeding, so that we have a chance to restart them.
			//we probably don't want to make a decision on the fly if user has not started the P2P downloads yet.
			
			boolean doit = false;
			// With no seeding download nothing is changed, and finally still queues the default
			// result.
			for(Download download : pi.getDownloadManager().getDownloads()){
	    		if(download.getState() == Download.ST_SEEDING){
	    			doit=true;
	    			break;
	    		}
	    	}

			if(doit){
				
				// Kept so the original port can be restored at the end or after a
				// DownloadException.
				serverTCPListenPort = (Long)COConfigurationManager.getParameter("TCP.Listen.Port");
				
				if(DEBUG)
					System.out.println("DasuPortThrottlingTest: temporaryServerTCPListenPort: " + "serverTCPListenPort: " + serverTCPListenPort);
				
				//now change the TCP.Listen.Port
				if(DEBUG)
					System.out.println("DasuPortThrottlingTest: Changing port number to: " + tempServerTCPListenPort);
	    		COConfigurationManager.setParameter("TCP.Listen.Port", tempServerTCPListenPort);
	    		COConfigurationManager.save();
	    		
	    		//we need to restart the downloads to effect the change
				if(DEBUG)
					System.out.println("DasuPortThrottlingTest: Restarting all downloads...");
	 			// A DownloadException from stop or restart skips the sleep and goes to the catch
	 			// that restores the original port.
	 			for(Download download : pi.getDownloadManager().getDownloads()){
	 	    		if(download.getState() == Download.ST_SEEDING){
	 	    			//stop first then restart. The old connections with old port number will time out.
	 	    			download.stop();
	 	    			download.restart();
	 	    		}
	 	    	}
		
			     	//now add the listener to detect possible port change by other program
		    		addListener();
		    		if(DEBUG)
		    			System.out.println("DasuPortThrottlingTest: going to sleep... ");
		    		
		    			// Checked under the lock so a change already seen skips the wait;
		    			// otherwise waits up to sleepInterval minutes.
		    			synchronized(awake){
		    				long remaining = sleepInterval*60*1000;
		    				long deadline = System.currentTimeMillis() + remaining;
		    				while (!awake && remaining > 0){
		    					awake.wait(remaining);
		    					remaining = deadline - System.currentTimeMillis();
		    				}
		    			}
		    		if(DEBUG)
		    			System.out.println("DasuPortThrottlingTest: waking up...");
		    		
	    			//wake up and change the port number back immediately
					synchronized(awake){
						//we only do the restore if the sleep ended without a port change
		    			if (!awake){
			    			// Removed before restoring so the restore itself does not call
			    			// parameterChanged.
			    			COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
			    			COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
			     			COConfigurationManager.save();
			     			
		     				for(Download download : pi.getDownloadManager().getDownloads()){
				     	    		if(download.getState() == Download.ST_SEEDING){
				     	    			//stop first then restart. The old connections with old port number will time out.
				     	    			download.stop();
				     	    			download.restart();
				     	    		}
				     	    	}
		    			
		    			success = true;
		    			}
		    			
		    			else{
		    				//the port was changed by another process, so the test ends without restoring
		    				handlePortModification();
		    			}
	    			}
		     			
	    		
		    		
	    	}
		
			//test has ended, close
			setActive(false);
			if(DEBUG)
				System.out.println("DasuPortThrottlingTest: Done");
	    	// The finally block still runs after this return, so a result is queued on every path.
	    	return;
	    	
		}
		catch (InterruptedException ire){
			ire.printStackTrace();
			COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
			if (!awake){
				COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
				COConfigurationManager.save();
			}
		} catch (DownloadException de) {
			
			// The port is restored here but downloads are not restarted, and success stays false.
			COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
			COConfigurationManager.setParameter("TCP.Listen.Port", serverTCPListenPort);
 			COConfigurationManager.save();
		}finally{
			setActive(false);
			updateTestResultQueue();
		}
		
	}
	
	/**
	 * Port modification by outside process. We respond to it by terminating the test. 
	 */
	private void handlePortModification(){
		
		if(DEBUG)
			System.out.println("DasuPortThrottlingTest: Port modified in the middle of test!");

		//need to remove the parameter listener as this test has ended.
 		COConfigurationManager.removeParameterListener("TCP.Listen.Port", listener);
 		
	}
	
	/**
	 * Update the test result queue.
	 */
	public void updateTestResultQueue(){
		
		// The same nanoTime id keys the table entry and the event.
		Long id = System.nanoTime();
		FactForcedSeedingThroughPortTestResult result = null;
		
		if(!success){
			result = new FactForcedSeedingThroughPortTestResult(); 
		}
		else
			result = new FactForcedSeedingThroughPortTestResult(testStartTime, serverTCPListenPort, tempServerTCPListenPort, success);
		
		// The result goes into the table before the event is posted, so a consumer woken by the
		// event finds it by id.
		synchronized(AMCoordinatorV2.testResultTable){
			AMCoordinatorV2.testResultTable.put(id, result);
		}
		
		synchronized(AMCoordinatorV2.events){
			AMCoordinatorV2.events.add(new Pair<Long,EventType> (id, EventType.FORCED_SEEDING_THROUGH_PORT_RESULT));
			AMCoordinatorV2.events.notifyAll();
		}
	}
}
