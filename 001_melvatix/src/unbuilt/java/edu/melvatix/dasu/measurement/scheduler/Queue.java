package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.HashSetCache;
import edu.melvatix.dasu.util.Pair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

/**
 * Queue is an abstract class implementation for the class that stores
 * ProbeRequest instances.
 */
public abstract class Queue<T extends DasuTask<S>, S extends DasuSubTask> {

	/**
	 * Entries are keyed by System.nanoTime() taken at push.
	 */
	protected PriorityBlockingQueue<Pair<Long, S>> q;
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	// bounded cache of recently delayed items
	protected Set<Pair<Long, S>> delayed = new HashSetCache<Pair<Long, S>>(100);

	public Queue() {
		this.q = new PriorityBlockingQueue<Pair<Long, S>>();
	}

	/**
	 * This replaces the 100-entry cache created by the field initializer.
	 */
	public Queue(Integer delayCacheSize) {
		super();
		this.q = new PriorityBlockingQueue<Pair<Long, S>>();
		this.delayed = new HashSetCache<Pair<Long, S>>(delayCacheSize);
	}

	/**
	 * return the recently delayed pids before returning the delayed set, empty
	 * the delayed set.
	 */
	public Set<Pair<Long, S>> pollDelayedTasks() {

		HashSet<Pair<Long, S>> ret = new HashSet<Pair<Long, S>>();

		// Copy and clear happen under the same lock that peek and poll use, so a concurrently
		// delayed entry is neither lost nor returned twice.
		synchronized (delayed) {
			Iterator<Pair<Long, S>> iter = delayed.iterator();
			while (iter.hasNext()) {
				Pair<Long, S> item = iter.next();
				ret.add(item);
			}
			delayed.clear();
		}

		return ret;
	}

	/**
	 * return the head of this queue, but do not dequeue.
	 */
	public Pair<Long, S> peek() {
		// return peek only if q is schedulable
		if (!schedulable() && q.peek() != null) {
			// Every refused peek records the head again with a new time, so one waiting subtask
			// can appear several times.
			synchronized (delayed) {
				delayed.add(new Pair<Long, S>(System.currentTimeMillis(), q.peek().getValue()));
			}
			LOGGER.info("SCHEDULER: skip, not schedulable minutely limit reached for probe type...");
			return null;
		}
		return q.peek();
	}

	/**
	 * return a ProbeRequest if schedulable. This should decrement quota if this
	 * queue is schedulable
	 */
	public Pair<Long, S> poll() {
		// The quota check comes first so that a blocked queue never dequeues.
		if (!schedulable() && q.peek() != null) { // handle the delay first
			synchronized (delayed) {
				delayed.add(new Pair<Long, S>(System.currentTimeMillis(), q.peek().getValue()));
			}
			LOGGER.info("SCHEDULER: skip, not schedulable...");
			return null;
		}

		if (q.size() > 0) {
			// Quota use is recorded only when an entry is actually removed.
			schedule();
			return (Pair<Long, S>) q.poll();
		} else {
			LOGGER.info("SCHEDULER: empty queue...");
			return null;
		}
	}

	/**
	 * Returns true if the queue is schedulable
	 */
	public abstract boolean schedulable();

	public abstract boolean admittable();

	/**
	 * records a schedule action. every time scheduler poll
	 */
	protected abstract void schedule();

	/**
	 * try enqueue a task into this queue. If unsuccessful, return false.
	 * 
	 * @param pt
	 * @return false if enqueue unsuccessful.
	 */
	public boolean push(T pt) {
		if (pt == null) {
			return false;
		}

		// construct a new list
		LinkedList<Boolean> admitted = new LinkedList<Boolean>();

		// generate the pairs, expand the list of probes, storing with
		// timestamps
		LinkedList<S> list = (LinkedList) pt.getSubTaskList();
		for (S pst : list) {
			// Admission is checked per subtask. Refused subtasks are skipped but earlier ones stay
			// queued, so false can mean a partial enqueue.
			if (this.admittable())
				;
			else {
				admitted.add(false);
				continue;
			}

			long t = System.nanoTime();

			// This is only logged; the entry is still added.
			if (this.q.contains(new Pair<Long, S>(t, pst))) {
				LOGGER.info("SCHEDULER: Already in the Queue, Overriding! granularity not big enough! " + pt + " " + pst);
			}

			pst.recordExecutionPathTimestamp("overallQueueSizeSubTaskCreationTime", this.q.size() + 1);

			this.q.add(new Pair<Long, S>(t, pst));

			admitted.add(true);
		}

		// admitted must have N elements...
		boolean ret = true;
		// True only if every subtask was admitted. A task with no subtasks returns true.
		for (boolean a : admitted) {
			ret &= a;
		}
		return ret;
	}

	/**
	 * return current size of queue!
	 */
	public int size() {
		return q.size();
	}

	/**
	 * Remove all queued entries that were generated from a particular source,
	 * i.e., whose SourceType matches.
	 */
	public void discardAllProbesFromSource(SourceType sourceType) {

		int before = q.size();
		// The iterator of PriorityBlockingQueue is weakly consistent and supports remove.
		Iterator<Pair<Long, S>> iter = q.iterator();
		while (iter.hasNext()) {
			Pair<Long, S> pt = iter.next();
			if (pt.getValue().getSourceType().equals(sourceType))
				iter.remove();
		}

		int after = q.size();
		LOGGER.info("SCHEDULER: discarded " + (before - after) + " probe requests...");
	}
}
