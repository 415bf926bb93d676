/*
 * Round-robin scheduler over one queue per ProbeType, with an optional per-minute bandwidth
 * budget. push routes a task to its type's queue. poll walks the types in rotating order, peeks
 * each head, and removes it only when this scheduler's budget and an optional external Scheduler
 * both allow it. Each removal charges the probe's bandwidth to minutelyAllocated, which
 * getMinutelyAllocated sums over the last minute.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Pair;

import java.util.Deque;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ProbeScheduler 
	extends Scheduler<ProbeType, ProbeTask, ProbeSubTask> {
	
	private Map<ProbeType, Queue<ProbeTask, ProbeSubTask>> queues = new Hashtable<ProbeType, Queue<ProbeTask, ProbeSubTask>>();
	private Deque<ProbeType> queueOrder = new LinkedList<ProbeType>();
	
	/**
	 * Bandwidth charged per millisecond timestamp; two polls in the same millisecond add into one
	 * entry.
	 */
	private TreeMap<Long, Integer> minutelyAllocated = new TreeMap<Long, Integer>();
	
	/**
	 * The default -1, kept by the no-argument constructor, turns off the bandwidth check.
	 */
	private int minuteBWLimit = -1;
	
	public ProbeScheduler() {
		super();
	}
	
	public ProbeScheduler(int minuteBWLimit) {
		this.minuteBWLimit = minuteBWLimit;
	}

	@Override
	public boolean addQueue(ProbeType pt, Queue<ProbeTask, ProbeSubTask> q) {
		if(queues.containsKey(pt))
			return false;

		queueOrder.add(pt);
		queues.put(pt, q);
		// The inherited pollDelayedTasks and getQueueSize read Scheduler's own map.
		super.addQueue(pt, q);
		return true;
	}
	
	@Override
	public Set<ProbeType> getQueues() {
		return queues.keySet();
	}
	
	@Override
	public boolean push(ProbeTask task) {
		ProbeType pt = task.getProbeType();
		if(queues.containsKey(pt) == false)
			return false;
		
		Queue<ProbeTask, ProbeSubTask> q = queues.get(pt);
		return q.push(task);
	}
	
	@Override
	public int size() {
		int sum = 0;
		for(ProbeType pt : queues.keySet())
			sum += queues.get(pt).size();
		
		return sum;
	}

	@Override
	public void schedule(ProbeType pt) {
		Long now = System.currentTimeMillis();
		// Unlike the inherited version, this does not drop old entries; getMinutelyAllocated
		// removes them as it sums.
		if(minutelyAllocated.containsKey(now))
			minutelyAllocated.put(now, minutelyAllocated.get(now) + pt.getConsumedBW());
		else
			minutelyAllocated.put(now, pt.getConsumedBW());
	}
	
	@Override
	public ProbeSubTask poll() {
		// The raw Scheduler cast selects the round-robin poll(Scheduler) overload below rather
		// than the inherited SchedulerInterface one.
		return poll((Scheduler)null);
	}
	
	@Override
	public ProbeSubTask poll(ProbeType pt) {
		return poll(pt, (Scheduler<ProbeType, ProbeTask, ProbeSubTask>) null);
	}
	
	public ProbeSubTask poll(ProbeType pt, Scheduler<ProbeType, ProbeTask, ProbeSubTask> externalSched) {
			
		if(queues.containsKey(pt) == false)
			return null;
		
		Queue<ProbeTask, ProbeSubTask> q = queues.get(pt);
		Pair<Long, ProbeSubTask> p = q.peek();
		
		if(p == null)
			return null;
		
		// With no limit the head is taken at once, without asking externalSched.
		if(minuteBWLimit == -1) {
			p = q.poll();
			schedule(p.getValue().getProbeType());
			return p.getValue();
		}
		
		if(schedulable(p.getValue()) == false)
			return null;

		if(externalSched != null) {
			if(externalSched.schedulable(p.getValue()) == false)
				return null;
		}
		
		p = q.poll();
		schedule(p.getValue().getProbeType());
		return p.getValue();
	}
	
	public ProbeSubTask poll(Scheduler<ProbeType, ProbeTask, ProbeSubTask> externalSched) {
		ProbeSubTask pst;

		// Each type is moved to the back before it is tried, so successive calls start at
		// different types and one call tries each type at most once.
		int aroundQueue = queueOrder.size();
		while(aroundQueue-- > 0) {
			ProbeType pt = queueOrder.poll();
			queueOrder.add(pt);
			pst = poll(pt, externalSched);
			if(pst != null)
				return pst;
		}
		
		return null;
	}
	
	/**
	 * A limit of -1 means no limit, also when another scheduler asks this one as its external
	 * scheduler.
	 */
	@Override
	public boolean schedulable(ProbeSubTask p) {
		if(minuteBWLimit == -1) {
			return true;
		}
		
		if((getMinutelyAllocated() + p.getProbeType().getConsumedBW()) <= minuteBWLimit) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public int getMinutelyAllocated() {
		
		Long now = System.currentTimeMillis();

		Iterator<Entry<Long, Integer>> iter = minutelyAllocated.entrySet().iterator();
		Integer minutelyAllocatedTotal = 0;
		while (iter.hasNext()) {
			Entry<Long, Integer> entry = iter.next();
			// An entry exactly 60000 ms old still counts; older ones are removed while summing.
			if(now - entry.getKey() > 60 * 1000) {
				iter.remove();
			}
			else {
				minutelyAllocatedTotal += entry.getValue();
			}
		}
		
		return minutelyAllocatedTotal;
	}
}
