package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.drools.FactFireAction;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.types.CronjobType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Wakes every schedulerInterval seconds and asserts a FactFireAction for each active entry that is
 * due.
 */
public class DasuCronScheduler implements Runnable {

	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

	private static DasuCronScheduler self = null;
	
	/** Scheduler interval in seconds */
	private static int schedulerInterval = DasuConfiguration.getInstance().getCronSchedulerInterval();

	/**
	 *  Map of id to CronJob entry, loaded from persistent data
	 */
	private static Map<String, CronjobEntry> schedule = DasuManager.getPersistentDataManager().getCronjobSchedule();
	
	private Boolean isActive = false;
	public Object halt = new Object();

	private static boolean DEBUG = false;
	
	/////////////////////////
	// APIs
	/////////////////////////
	
	private DasuCronScheduler() {
		isActive = true;
	}

	public static DasuCronScheduler getInstance() {
		if (self == null) {
			self = new DasuCronScheduler();
		}
		return self;
	}
	
	/**
	 * Every persisted entry starts out inactive. Only entries registered again through
	 * registerCronJob will run.
	 */
	private void initialize() {
		// Set all values to inactive
		if (schedule != null) {
			Iterator<Map.Entry<String, CronjobEntry>> iter = schedule.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, CronjobEntry> ent = iter.next();
				ent.getValue().setActive(false);
			}
		}
		
		// Shorter interval while debugging
		if (DEBUG)
			schedulerInterval = 15;
	}
	
	/**
	 * Registers a new cronjob.
	 * 
	 * @param cronJob
	 */
	public void registerCronJob(CronjobEntry cronJob) {
		if (DEBUG)
			LOGGER.info("CRON: " + cronJob);
		// A matching entry keeps its stored lastExecuted and is reactivated. A differing entry is
		// replaced, and the new one starts with lastExecuted -1.
		if (schedule.containsKey(cronJob.getId())) {
			// Just update this entry and we're done
			if (schedule.get(cronJob.getId()).equals(cronJob)){
				CronjobEntry cEntry = schedule.get(cronJob.getId());
				cEntry.setActive(true);
				schedule.put(cEntry.getId(), cEntry);
			}
			else
				// Entry with same key exists but not equal, update it to new entry
				schedule.put(cronJob.getId(), cronJob);
		} else {
			// New entry
			schedule.put(cronJob.getId(), cronJob);
		}
		if (DEBUG)
			LOGGER.info("CRON: " + schedule);
	}
	
	public void removeCronJob(CronjobEntry cronJob) {
		// Removes an entry only when the stored one matches in command, days, hours and type.
		if (schedule.containsKey(cronJob.getId()) && schedule.get(cronJob.getId()).equals(cronJob))
			schedule.remove(cronJob.getId());
	}
	
	/**
	 * helper function to get difference between two date objects
	 * 
	 * @param a : smaller date 
	 * @param b : larger date
	 * @param units : time units accepted as parameter
	 * @return long : difference in amount of units between the two date objects passed in as parameters
	 */
	private long getDifference(Calendar a, Calendar b, TimeUnit units) {
		// TimeUnit.convert truncates, so 119 minutes gives 1 hour. The result is negative if b is
		// earlier than a.
		return units.convert(b.getTimeInMillis() - a.getTimeInMillis(), TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void run() {

		// Initialize DasuCronScheduler()
		initialize();
		
		// Start the loop
		while (isActive) {

			if (DEBUG)
				LOGGER.info("CRON: DasuCronScheduler(): I'm awake!!");

			// Iterate over the scheduled entries
			Iterator<Map.Entry<String, CronjobEntry>> iter = schedule.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, CronjobEntry> entry = iter.next();
				CronjobEntry event = entry.getValue();
				if (DEBUG)
					LOGGER.info("CRON: " + event.toString());
				if (event.isActive()) {
					boolean launchTest = false;

					// Test if this test can now be launched. Test can be launched under the following circumstances:
					// New hours are up but same date --OR-- new date
					long currTime = Util.currentGMTTime() + Util.getDasuTimeOffset();
					Calendar currCal = Calendar.getInstance();
					Calendar lastCal = Calendar.getInstance();
					currCal.setTime(new Date(currTime));
					// A job that never ran has lastExecuted -1, so every interval type is due on
					// its first pass.
					lastCal.setTime(new Date(event.getLastExecuted()));
					
					// Interval types count elapsed time since the last run. ONCE_PER_DAY fires 24
					// hours after the previous run, not at a fixed hour.
					switch (event.getCronjobType()) {
					case ONCE_PER_HOUR:
						if (getDifference(lastCal, currCal, TimeUnit.HOURS) >= 1)
							launchTest = true;
						break;
					case ONCE_PER_DAY:
						if (getDifference(lastCal, currCal, TimeUnit.DAYS) >= 1)
							launchTest = true;
						break;
					case ONCE_PER_WEEK:
						if (getDifference(lastCal, currCal, TimeUnit.DAYS) >= 7)
							launchTest = true;
						break;
					// YEAR*12+MONTH counts calendar months, e.g. month 11 of year Y to month 0 of
					// Y+1 gives 12Y+12 - (12Y+11) = 1.
					case ONCE_PER_MONTH:
						// Months elapsed since the last execution, across year boundaries
						if ((currCal.get(Calendar.YEAR) * 12 + currCal.get(Calendar.MONTH))
								- (lastCal.get(Calendar.YEAR) * 12 + lastCal.get(Calendar.MONTH)) >= 1)
							launchTest = true;
						break;
					case TWICE_PER_HOUR:
						if (getDifference(lastCal, currCal, TimeUnit.MINUTES) >= 30)
							launchTest = true;
						break;
					case TWICE_PER_DAY:
						if (getDifference(lastCal, currCal, TimeUnit.HOURS) >= 12)
							launchTest = true;
						break;
					case TWICE_PER_WEEK:
						// 84 hours is half of a 168-hour week.
						if (getDifference(lastCal, currCal, TimeUnit.HOURS) >= 84)
							launchTest = true;
						break;
					case TWICE_PER_MONTH:
						// Always 15 days, whatever the length of the month.
						if (getDifference(lastCal, currCal, TimeUnit.DAYS) >= 15)
							launchTest = true;
						break;
					// Fires when both the current hour and the weekday are listed and either one
					// differs from the last run. Days use Calendar.DAY_OF_WEEK, 1 (Sunday) to 7;
					// hours use 0 to 23.
					case CUSTOM:
						if (event.getHours().contains(currCal.get(Calendar.HOUR_OF_DAY)) // New hour is there
								&& event.getDays().contains(currCal.get(Calendar.DAY_OF_WEEK)) // New date is there
								&& ((currCal.get(Calendar.HOUR_OF_DAY) != lastCal.get(Calendar.HOUR_OF_DAY))
										|| currCal.get(Calendar.DAY_OF_WEEK) != lastCal.get(Calendar.DAY_OF_WEEK)) )
							launchTest = true;
					default:
						break;					
					}

					if (launchTest) {
						// Launch Cron Job
						if (DEBUG)
							LOGGER.info("CRON: Launch Cronb Job: " + event.getCommandToExecute());
						// Recording the run time before firing makes the next pass treat this job
						// as not due.
						event.setLastExecuted(currTime);
				        AMCoordinatorV2.assertToEngine(SourceType.RE, new FactFireAction(event.getId(), event.getCommandToExecute()));			
					} else {
						// Not due yet
						if (DEBUG)
							LOGGER.info("CRON: Job already executed, wait for next occurence " + event.getCommandToExecute());
					}
				} // end if active
			} // end while

			// Wait for the next cycle or until stopped
			synchronized (halt) {
				try {
					// stop() can end this wait early through notify.
					halt.wait(schedulerInterval * 1000);
				} catch (InterruptedException e) {
					// An interrupt ends the loop just as stop() does.
					isActive = false;
				}
			}
		}	

        LOGGER.info("STOP: Adios...");
	}
	
	/**
	 * Kills this thread.
	 */
	public void stop() {
        LOGGER.info("STOP: Stopping DasuCronScheduler()");
        // Setting isActive under the halt lock and notifying makes the loop exit without waiting
        // out the interval.
        synchronized (halt) {
	        isActive = false;
        	halt.notify();
        }
	}
}
