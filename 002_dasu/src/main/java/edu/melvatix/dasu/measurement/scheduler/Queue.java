/*
 * Base for the per-type subtask queues. Subtasks wait in a PriorityBlockingQueue paired with a
 * nanoTime key. Subclasses decide through admittable whether push may add them and through
 * schedulable whether peek or poll may hand one out. While a queue is blocked, peek and poll log
 * the head subtask with the current time into the delayed set, which pollDelayedTasks drains. poll
 * calls schedule just before removing, so subclasses can count what leaves.
 */
package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.Pair;
import edu.melvatix.dasu.util.logging.Logging;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public abstract class Queue<T extends DasuTask<S>, S extends DasuSubTask<? extends EventType>> {
	
	protected PriorityBlockingQueue<Pair<Long, S>> q = new PriorityBlockingQueue<Pair<Long, S>>();
	/**
	 * Every access in this class synchronizes on this set.
	 */
	protected Set<Pair<Long, S>> delayed = new HashSetCache<Pair<Long, S>>(100);
	
	abstract public boolean schedulable();
	abstract public boolean admittable();
	
	abstract protected void schedule();
	
	public Queue(){
		
	}
	
	public Queue(Integer delayCacheSize) {
		delayed = new HashSetCache<Pair<Long, S>>(delayCacheSize);
	}
	
	public Set<Pair<Long, S>> pollDelayedTasks() {
		
		HashSet<Pair<Long, S>> ret = new HashSet<Pair<Long, S>>();
		
		synchronized(delayed) {
			
			Iterator<Pair<Long, S>> iter = delayed.iterator();
			while(iter.hasNext())
			{
				Pair<Long, S> item = iter.next();
				ret.add(item);
			}
			
			// Copy and clear happen under one lock, so an entry added meanwhile goes to the next
			// call rather than being lost.
			delayed.clear();
			
			return ret;
		}
	}
	
	public Pair<Long, S> peek()
	{
		// A blocked queue that has a head subtask records it as delayed on each call and returns
		// null; an empty queue returns null and records nothing.
		if(schedulable() == false && q.peek() != null) 
		{
			synchronized(delayed) {
				
				delayed.add(new Pair<Long, S>(System.currentTimeMillis(), q.peek().getValue()));
			}
			Logging.debug("SCHEDULER", "skip, not schedulable... %s", q);
			return null;
		}
		else
			return q.peek();
	}

	public Pair<Long, S> poll()
	{
		if(schedulable() == false && q.peek() != null) 
		{
			synchronized(delayed) {
				
				delayed.add(new Pair<Long, S>(System.currentTimeMillis(), q.peek().getValue()));
			}
			Logging.debug("SCHEDULER", "skip, not schedulable...");
			return null;
		}
		
		if(q.size() > 0) {
			schedule();
			return q.poll();
		} else {
			Logging.debug("SCHEDULER", "empty queue...");
			return null;
		}
	}
	
	public boolean push(T task) {
		if(task == null) {
			return false;
		}
		
		LinkedList<Boolean> admitted = new LinkedList<Boolean>();
		
		Collection<S> list = task.getSubTaskList();
		Iterator<S> iter = list.iterator();

		while(iter.hasNext()) {
			S pst = iter.next();
			
			if(admittable()) {
		
				long t = System.nanoTime();

				// A match only logs; the subtask is added anyway.
				if(q.contains(new Pair<Long, S>(t, pst))) {
					Logging.debug("SCHEDULER", "Already in the Queue, Overriding! granularity not big enough! " + task + " " + pst);
				}
				
				pst.recordExecutionPathTimestamp("overallQueueSizeSubTaskCreationTime", q.size() + 1);
				q.add(new Pair<Long, S>(t, pst));
				admitted.add(true);
			} else {
				admitted.add(false);
			}
		}
		
		// True only if every subtask was admitted. Subtasks already added stay queued when a later
		// one is refused, and a task with no subtasks returns true.
		boolean ret = true;
		for(Boolean b : admitted) {
			boolean admit = b;
			ret = ret & admit;
		}
		
		return ret;
	}
	
	public int size() {
		
		return q.size();
	}
	
}
