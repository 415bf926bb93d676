package edu.melvatix.dasu.timer;

import edu.melvatix.dasu.util.Util;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A wrapper class around java timer, providers a convenient fail safe method to distinguish between 
 * scheduled timers from different sources.
 * 
 * Create a timer as follows.
 * 	DasuTimerManager dtm = DasuTimerManager.getInstance();
 * 	dtm.createEvent("timerName", <TimerTask>timerTask, new Date());
 *
 */
public class DasuTimerManager {

    /**
     * The Hashtable holding all the timers.
     */
    private Hashtable<String, Timer> timers;

    /**
     * Lazily created singleton; getInstance is synchronized.
     */
    private static DasuTimerManager sInstance;

    private DasuTimerManager() {
        timers = new Hashtable<String, Timer>();
    }

    /**
     * Returns the singleton TimerManager.
     * 
     */
    public synchronized static DasuTimerManager getInstance() {
        if (sInstance == null) {
            sInstance = new DasuTimerManager();
        }
        return sInstance;
    }

    /**
     * Creates a Timer with the provided name.
     * 
     * Multiple timers with the same name cannot exist, in case a timer with the given name
     * already exists, it is canceled and removed from the list. If a timer is already running
     * when a new timer with the same name is created, no canceling of the older timer is
     * done, it will continue until its own scheduled execution.
     * 
     * @param name
     * @return The Timer.
     */
    private Timer createTimer(String name) {
        // Each name gets its own Timer thread. Cancelling the old Timer discards its pending
        // tasks, but a task that is already running finishes.
        Timer st = new Timer(name);

        synchronized(timers) {
            Timer old = timers.get(name);
            if (old != null) {
                old.cancel();
            }
            timers.put(name, st);
        }

        return st;
    }

    /**
     * Events when scheduled at a given time which is within 5 seconds in the past
     * are considered to be scheduled for immediate execution and are allowed to execute.
     * 
     * @param timerName The name of the timer.
     * @param task The TimerTask to run.
     * @param when The absolute scheduled time when the task needs to be executed.
     * @return Returns true if the event will be scheduled.
     */
    public boolean createEvent(String timerName, TimerTask task,
            Date when) {
        // The old timer with this name is cancelled before the time check, so a rejected event
        // still removes it.
        Timer timer = createTimer(timerName);

        long curr = Util.currentTimeMillis();
        // There is a 5 second grace period: a time 3 s in the past runs at once, while 6 s in the
        // past is rejected.
        if (when.getTime() < (curr - 5000)) {
            Logging.debug("TIEMR", "Timer %s is in the past; ignoring.", timerName);
            return false;
        }

        Logging.debug("TIMER", "registering event " + timerName);
        timer.schedule(task, when);
        return true;
    }

    /**
     * Schedules a task to be repeated at a fixed rate.
     * 
     * @param timerName The name of the timer.
     * @param task The TimerTask to run.
     * @param when The absolute scheduled time when the task needs to be executed.
     * @param period The period in milliseconds at which to repeat this event.
     * @return Returns true if the event will be scheduled.
     */
    public boolean createRecurringEvent(String timerName,
            TimerTask task, Date when, long period) {
        Timer timer = createTimer(timerName);
        Logging.debug("TIMER", "registering periodic event %s", timerName);
        // With a start time in the past, scheduleAtFixedRate runs the missed periods to catch up.
        // period must be positive, otherwise Timer throws IllegalArgumentException.
        timer.scheduleAtFixedRate(task, when, period);
        return true;
    }
    
    /**
     * @see createRecurringEvent
     */
    public boolean createRecurringEventStartingNow(String timerName,
            TimerTask task, long period) {
        Date when = Calendar.getInstance().getTime();
        return createRecurringEvent(timerName, task, when, period);
    }
    
    /**
     * Stops the timer manager.
     */
    public void stopManager() {
        Logging.debug("STOP", "cancelling all timers");

        synchronized(timers) {
            // Each timer is cancelled and removed while the lock is held, so no new timer can slip
            // in between.
            Iterator<Map.Entry<String, Timer>> iter = timers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Timer> entry = iter.next();
                entry.getValue().cancel();
                iter.remove();
            }
        }
    }

    /**
     * Cancels, if exists, a timer with the given name.
     * 
     * @param name The name of the timer to cancel.
     */
    public void cancelTimer(String name) {
        synchronized(timers) {
            // An unknown name is silently ignored.
            if (timers.containsKey(name)) {
                Timer timer = timers.remove(name);
                timer.cancel();
            }
        }
    }
}
