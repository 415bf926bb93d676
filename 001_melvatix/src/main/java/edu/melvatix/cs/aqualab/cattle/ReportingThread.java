package edu.melvatix.cs.aqualab.cattle;

import org.json.simple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.logging.Format;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.util.Random;
import java.util.Set;

/**
 * Worker thread which runs within the ReportManager to drive the delivery of Reports to the CaTTLe server
 * 
 * ReportingThread requires no interaction from other classes.  It repeatedly reads the queued
 * reports from disk, delivers those that are due, and sleeps a short duration between passes so
 * that it doesn't busy-wait in its run loop.
 * 
 * See <code>shutdown()</code> for details on how to terminate the worker thread correctly.
 *
 */
public class ReportingThread extends Thread {
	

	/**
	 * Base of the exponential retry backoff. It is random in [2, 2.015) per process, so clients
	 * started together drift apart instead of retrying in lockstep.
	 */
	private static final double BACKOFF_RADIX;
	
	private ReportManager mReportManager;
		
	// Delay between passes over the queue, in ms
    protected static Long sLoopDelay = 400L;
	
	static {
		Random rnd = new Random();
		BACKOFF_RADIX = 2 + rnd.nextFloat() * 0.015;
	}

	/**
	 * Cleared by shutdown(). run() checks it between reports and between passes, so the loop never
	 * stops mid-send.
	 */
	private volatile boolean mShouldRun = true;
	
	protected ReportingThread(ReportManager reportManager) {
		
		setName("CattleReportingThread");
		mReportManager = reportManager;
		
	}
	
	/**
	 * Due time is last_attempt plus radix^attempts seconds. For example, radix 2.0 after 3
	 * attempts waits 8000 ms.
	 */
	private long nextAttempt(Report report) {
	    int attempts = report.attempts;
	    long next_attempt = report.last_attempt;
	    next_attempt += (Math.pow(BACKOFF_RADIX, attempts) * 1000);
	    return next_attempt;
	}
	
	@Override
	public void run() {
		
		Logging.debug("Started.");
		 
		while (mShouldRun) {

		    // Re-read from disk on every pass, so reports written by send() are picked up on the
		    // next pass.
		    Set<Report> queued = Filesystem.readReports();
		    
		    for (final Report report : queued) {
		        
		        final long now = System.currentTimeMillis();
		        
		        if (now > nextAttempt(report)) {
		            Logging.debug("Report due for delivery: %s", report);
		            ReportResult result = mReportManager.sendInternal(report);

		            // Discard a report for any one of the following reasons:
		            // * success has been reported
		            // * success has not been reported but a JSON error has
		            //    (the server rejected the report)
		            // * it has been attempted the maximum number of times

		            boolean deleteReport = false;

		            if (result.success) {
		                deleteReport = true;
		            } else {

		                if (result.HTTPStatus > 0 && result.HTTPStatus != 200) {
		                    Logging.debug("Report %s received a %d", report.toString(), result.HTTPStatus);
		                }

		                // Check for a JSON error, which (if it exists) indicates the
		                // server discarded the report for reasons relating to its
		                // content.
		                JSONObject response = result.response;
		                // A server "error" key means the content was rejected, so a retry would
		                // not help.
		                if (response != null && response.containsKey("error")) {			                
		                    Logging.warn("Discarding report due to server error: %s", response.get("error"));
		                    deleteReport = true;
		                } else if (report.attempts == Const.MAX_REPORT_ATTEMPTS) {
		                    long age = (System.currentTimeMillis() - report.createdAt);
		                    Logging.warn("Discarding report after %d attempts (%s): %s",
		                            report.attempts,
		                            Format.approximateFamiliarInterval(age),
		                            report);
		                    deleteReport = true;
		                }

		            }

		            // Kept reports are rewritten so the updated attempts and last_attempt persist.
		            if (deleteReport) {
		                Filesystem.deleteReport(report);
		            } else {
		                Filesystem.writeReport(report);
		            }

		        }
		        if (!mShouldRun) break;
		        try {
		        	Thread.sleep(sLoopDelay / 20);
		        } catch (InterruptedException e) {
		        }
		    }
		    
		    if (!mShouldRun) break;
		    
		    try {
		    	Thread.sleep(sLoopDelay);
		    } catch (InterruptedException e) {
		    }
		    
		}
		
		Logging.debug("Shutting down.");
		
	}

	/**
	 * Only asks the loop to stop; join() waits for it. Sleep interrupts are swallowed, so
	 * interrupt() alone does not end the thread.
	 */
	public void shutdown() {
		mShouldRun = false;
	}
	
}
