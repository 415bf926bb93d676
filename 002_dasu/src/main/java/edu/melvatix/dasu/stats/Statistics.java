/*
 * Singleton that turns facts into reports. addReportableFact checks the database-sending setting,
 * reportWithWrangler builds and sends the report, and stop cancels the timer named DasuStatistics.
 */
package edu.melvatix.dasu.stats;

import edu.melvatix.cs.aqualab.cattle.Report;
import edu.melvatix.cs.aqualab.cattle.ReportManager;
import org.json.simple.JSONObject;
import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactTemplate;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.timer.DasuTimerManager;
import edu.melvatix.dasu.util.logging.Logging;

public class Statistics {
	private static Statistics self;
	
	/**
	 * Statistics class constructor.
	 * 
	 */
	private Statistics() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized Statistics getInstance() {
		if (self == null) {
			self = new Statistics();
		}
		return self;
	}
	
	/**
	 * adds the given fact to the associated statistic
	 * @param fpr : assosciated fact
	 */	
	public void addReportableFact(FactTemplate fpr) {
		if (DasuConfiguration.getInstance().isSendToDatabase())
			reportWithWrangler(fpr);
		else
			Logging.debug("REPORTER", "drop report, data reporting has been disabled by user");
	}
	
	public void reportWithWrangler(FactTemplate fpr) {
	    // The report type is the class's simple name unless the fact is a ReportableFact, which
	    // supplies its own type.
	    String type = fpr.getClass().getSimpleName();
	    if (fpr instanceof ReportableFact) {
	        type = ((ReportableFact)fpr).getFactType();
	    }
        Report report = new Report(type);
        
        JSONObject json = fpr.toJSON();
        // Execution path timestamps are dropped from the JSON unless the configuration enables
        // them.
        if (!DasuConfiguration.getInstance().isEnableExecutionPathTimestamps()){
            if (json.containsKey("executionPathTimestamps"))
                json.remove("executionPathTimestamps");
        }
        
        report.setJSONObject(json);
        // The report is built, then dropped without sending if Main is inactive; an exception from
        // send is caught and discarded so it does not reach the caller.
        if (!Main.isActive())
            return;

        try {
            ReportManager.getInstance().send(report);
        } catch (Exception e) {
            // silently discard report
        }
	}
	
	public void stop() {
		DasuTimerManager.getInstance().cancelTimer("DasuStatistics");
	}
}
