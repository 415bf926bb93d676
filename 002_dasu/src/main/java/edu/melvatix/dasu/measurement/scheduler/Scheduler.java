/*
 * Generic scheduler that owns one Queue per event type and hands out subtasks in round-robin
 * order, optionally under a per-minute bandwidth budget. push routes a task by its type. poll
 * peeks a queue head and checks this scheduler's budget and an optional external
 * SchedulerInterface. Only then does it remove the subtask and charge its type's bandwidth to
 * minutelyAllocated, which getMinutelyAllocated sums for schedulable.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.util.Pair;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

public class Scheduler<E extends EventType, T extends DasuTask<S>, S extends DasuSubTask<E>> 
	implements SchedulerInterface<S> {

	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	private Hashtable<E, Queue<T, S>> queues = new Hashtable<E, Queue<T, S>>();
	private LinkedList<E> queueOrder = new LinkedList<E>();
	
	private TreeMap<Long, Integer> minutelyAllocated = new TreeMap<Long, Integer>();
	
	private int minuteBWLimit = -1;
	
	public Scheduler() {
		super();
	}
	
	public Scheduler(int minuteBWLimit) {
		this.minuteBWLimit = minuteBWLimit;
	}
	
	public Set<Pair<Long, S>> pollDelayedTasks() {
		
		Set<Pair<Long, S>> ret = new HashSet<Pair<Long, S>>();
		for(E qname : queues.keySet()) {
			
			Iterator<Pair<Long, S>> iter = queues.get(qname).pollDelayedTasks().iterator();
			
			while(iter.hasNext())
			{
				ret.add(iter.next());
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 for an unregistered type, which callers can tell apart from an empty queue's 0.
	 */
	public int getQueueSize(EventType e) {
		
		if(queues.containsKey(e) == false)
			return -1;
		return queues.get(e).size();
	}

	public boolean addQueue(E pt, Queue<T, S> q) {
		if(queues.containsKey(pt))
			return false;

		queueOrder.add(pt);
		queues.put(pt, q);
		return true;
	}
	
	public Set<E> getQueues() {
		return queues.keySet();
	}
	
	public boolean push(T task) {
		
		
		// The unchecked cast takes the task's type as an E; a type with no registered queue is
		// refused.
		E pt = (E) task.getType();
		if(queues.containsKey(pt) == false)
		{
			LOGGER.info("SCHEDULER: reject, queues does not contain type " + pt.getEventType());
			return false;
		}
		
		Queue<T, S> q = queues.get(pt);
		Boolean ret = q.push(task);
		if(ret == false)
			LOGGER.info("SCHEDULER: reject, some subtasks not admittable...");
		return ret;
	}
	
	public int size() {
		int sum = 0;
		for(E pt : queues.keySet())
			sum += queues.get(pt).size();
		
		return sum;
	}

	public void schedule(E pt) {
		Long now = System.currentTimeMillis();
		// headMap drops entries older than 60000 ms before the new charge is added.
		minutelyAllocated.headMap(now - 60 * 1000).clear();
		if(minutelyAllocated.containsKey(now))
			minutelyAllocated.put(now, minutelyAllocated.get(now) + pt.getConsumedBW());
		else
			minutelyAllocated.put(now, pt.getConsumedBW());
	}
	
	public S poll() {
		return poll((SchedulerInterface<S>)null);
	}
	
	public S poll(E pt) {
		return poll(pt, (SchedulerInterface<S>) null);
	}
	
	public S poll(E pt, SchedulerInterface<S> externalSched) {
			
		if(queues.containsKey(pt) == false)
		{
			LOGGER.info("SCHEDULER: skip, queues do not contain type " + pt);
			return null;
		}
		
		Queue<T, S> q = queues.get(pt);
		Pair<Long, S> p = q.peek();
		
		if(p == null)
			return null;
		
		// Peeking first means a subtask refused by either bandwidth check stays at the head
		// instead of being removed; the queue's own quota check runs inside peek and poll.
		if(schedulable(p.getValue()) == false)
			return null;

		if(externalSched != null) {
			if(externalSched.schedulable(p.getValue()) == false)
			{
				LOGGER.info("SCHEDULER: skip, not schedulable by the externalScheduler...");
				return null;
			}
		}
		
		p = q.poll();
		schedule(p.getValue().getType());
		return p.getValue();
	}
	
	public S poll(SchedulerInterface<S> externalSched) {
		S pst;

		// Trace with order [A, B, C], where A is empty and B has work: A goes to the back, then B,
		// leaving [C, A, B], and B's subtask is returned; the next call starts at C.
		int aroundQueue = queueOrder.size();
		while(aroundQueue-- > 0) {
			E pt = queueOrder.poll();
			queueOrder.add(pt);
			pst = poll(pt, externalSched);
			if(pst != null)
				return pst;
		}
		
		return null;
	}
	
	public boolean schedulable(S p) {
		if(minuteBWLimit == -1) {
			return true;
		}
		
		// With limit 100 and 70 already charged, a 30-unit probe passes (100 <= 100) and a 31-unit
		// one is refused.
		if((getMinutelyAllocated() + p.getType().getConsumedBW()) <= minuteBWLimit) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public int getMinutelyAllocated() {
		
		Long now = System.currentTimeMillis();

		Iterator<Entry<Long, Integer>> iter = minutelyAllocated.entrySet().iterator();
		Integer minutelyAllocatedTotal = 0;
		while (iter.hasNext()) {
			Entry<Long, Integer> entry = iter.next();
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
