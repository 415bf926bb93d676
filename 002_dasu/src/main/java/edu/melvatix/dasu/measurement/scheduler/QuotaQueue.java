/*
 * Caps how many subtasks may leave per minute and per hour, using two sliding windows of poll
 * timestamps. Queue.poll calls schedule, which appends the current time to both lists. schedulable
 * then drops timestamps older than each window from the front and compares the counts with the
 * limits.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;

public class QuotaQueue<T extends DasuTask<S>, S extends DasuSubTask<? extends EventType>> 
	extends UnlimitedQueue<T, S> {
	
	private int maxPerMin;
	private int maxPerHour;
	
	private ArrayList<Long> hourly = new ArrayList<Long>();
	private ArrayList<Long> minutely = new ArrayList<Long>();
	
	public QuotaQueue(int maxPerMin, int maxPerHour, int delayCacheSize) {
		super(delayCacheSize);
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}
	
	public QuotaQueue(int maxPerMin, int maxPerHour){
		this.maxPerMin = maxPerMin;
		this.maxPerHour = maxPerHour;
	}
	
	@Override
	public boolean schedulable() {

		Long now = System.currentTimeMillis();

		while(hourly.size() > 0 && now - hourly.get(0) > 60 * 60 * 1000)
			hourly.remove(0);
		
		while(minutely.size() > 0  && now - minutely.get(0) > 60 * 1000)
			minutely.remove(0);
		
		// With maxPerMin 2, two polls in the last 60 seconds make this false until the older one
		// ages out; a limit of 0 blocks every poll.
		if(minutely.size() >= maxPerMin || hourly.size() >= maxPerHour) {
			return false;
		} else
			return true;
	}

	@Override
	protected void schedule() {
		
		Long now = System.currentTimeMillis();
		hourly.add(now);
		minutely.add(now);
	}

	@Override
	public boolean admittable() {
		return true;
	}
	
	
	@Override
	public boolean push(T pt) {
		
		if(pt == null) {
			return false;
		}
		
		// Checked once for the whole task, so every subtask is added when it passes.
		if(admittable() == false) {
			return false;
		}
		
		for(S pst : pt.getSubTaskList()) {

			pst.recordExecutionPathTimestamp("hourlyQueueSizeSubTaskCreationTime", hourly.size());
			pst.recordExecutionPathTimestamp("minutelyQueueSizeSubTaskCreationTime", minutely.size());

			pst.recordExecutionPathTimestamp("overallQueueSizeSubTaskCreationTime", q.size() + 1);
			long t = System.nanoTime();
			q.add(new Pair<Long, S>(t, pst));
		}
		
		return true;
	}
	
}
