package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.DasuSubTask;
import edu.melvatix.dasu.measurement.tasks.DasuTask;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.Pair;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Scheduler keeps one Queue per event type and hands out DasuSubTask
 * instances from them under an optional per-minute bandwidth limit.
 */
public class Scheduler<E extends EventType,T extends DasuTask<S>,S extends DasuSubTask<E>> implements SchedulerInterface<S>{

	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private Hashtable<E, Queue> queues = new Hashtable<E, Queue>();
	private LinkedList<E> queueOrder = new LinkedList<E>();
	private TreeMap<Long, Integer> minutelyAllocated = new TreeMap<Long, Integer>();
	/**
	 * One event type is kept per schedule; a schedule in an already used millisecond takes the
	 * next free key, while minutelyAllocated sums every schedule in that millisecond.
	 */
	private TreeMap<Long, EventType> minutelyAllocatedEventTypes = new TreeMap<Long, EventType>();
	/**
	 * -1 disables the limit; schedulable() then returns true.
	 */
	private int minuteBWLimit = -1;

	public Scheduler() {
	}

	/**
	 * set the rate limit of egress BW of DATA (bytes) packet sent out, per
	 * minute.
	 * 
	 * @param minuteBWLimit
	 */
	public Scheduler(int minuteBWLimit) {
		this.minuteBWLimit = minuteBWLimit;
	}

	/**
	 * return the recently delayed pids
	 */
	public Set<Pair<Long, S>> pollDelayedTasks() {
		Set<Pair<Long, S>> ret = new HashSet<Pair<Long, S>>();
		for (E qname : queues.keySet()) {
			Iterator<Pair<Long, S>> iter = queues.get(qname).pollDelayedTasks().iterator();
			while (iter.hasNext()) {
				ret.add(iter.next());
			}
		}
		return ret;
	}

	/**
	 * get the size of a particular queue that handles type e.
	 * 
	 * @param e
	 * @return
	 */
	public int getQueueSize(EventType e) {

		// -1 separates an unknown type from an empty queue.
		if (!queues.containsKey(e))
			return -1;

		return queues.get(e).size();
	}

	/**
	 * add a new Queue that generates type pt, with a queue structure q.
	 * 
	 * @param pt
	 * @param q
	 */
	public boolean addQueue(E pt, Queue q) {

		if (queues.containsKey(pt))
			return false;
		queueOrder.add(pt);
		queues.put(pt, q);
		return true;
	}

	/**
	 * return a set of queues.
	 * 
	 * @return
	 */
	public Set<E> getQueues() {
		return queues.keySet();
	}

	/**
	 * try enqueue a task into an appropriate queue. If fail, return false.
	 * 
	 * @param task
	 * @return
	 */
	public boolean push(T task) {

		if (task == null) {
			LOGGER.info("SCHEDULER: task cannot be null...");
			return false;
		}

		E pt = (E) task.getType();

		if (!queues.containsKey(pt)) {
			LOGGER.info("SCHEDULER: reject, queues does not contain type " + pt.getEventType());
			return false;
		}

		Queue q = queues.get(pt);
		// A false result can still mean some subtasks were enqueued.
		Boolean ret = q.push(task);
		if (!ret) {
			LOGGER.info("SCHEDULER: reject, some subtasks not admittable...");
		}

		return ret;
	}

	/**
	 * return the total # of items in the various queues that have been to this
	 * scheduler.
	 * 
	 * @return
	 */
	public int size() {
		int sum = 0;
		for (E pt : queues.keySet()) {
			sum += queues.get(pt).size();
		}
		return sum;
	}

	public void schedule(E pt) {
		Long now = System.currentTimeMillis();		
		if (minutelyAllocated.containsKey(now))
			minutelyAllocated.put(now, minutelyAllocated.get(now) + pt.getConsumedBW());
		else
			minutelyAllocated.put(now, pt.getConsumedBW());
		Long key = now;
		while (minutelyAllocatedEventTypes.containsKey(key))
			key++;
		minutelyAllocatedEventTypes.put(key, pt);
	}

	/**
	 * Return a DasuSubTask, by walking through the available queues, if they are
	 * schedulable.
	 * 
	 * @return
	 */
	public S poll() {
		// The cast picks poll(SchedulerInterface) over poll(E) for the null argument.
		return poll((SchedulerInterface)null);
	}

	/**
	 * Return a DasuSubTask for a particular MeasurementType, if the sub-scheduler
	 * says it is schedulable.
	 * 
	 * @param pt
	 * @return
	 */
	public S poll(E pt) {
		return poll(pt, (SchedulerInterface)null);
	}

	/**
	 * Return a DasuSubTask for a particular Type, if the sub-scheduler says
	 * it is schedulable.
	 * 
	 * @param pt
	 * @param externalSched
	 * @return
	 */
	public S poll(E pt, SchedulerInterface externalSched) {

		if (!queues.containsKey(pt)) {
			LOGGER.info("SCHEDULER: skip, queues do not contain type " + pt);
			return null; // the requested Type does not exist.
		}
		Queue q = queues.get(pt);
		Pair<Long, S> p = q.peek();

		if (p != null) {
			// Order: this scheduler's BW, then externalSched, then the queue quota in q.poll. A
			// non-null peek already means the queue was schedulable.
			if (this.schedulable((S)p.getValue())) { // check the minutelyAlloc

				if (externalSched != null) {
					if (!externalSched.schedulable((S)p.getValue())) {
						LOGGER.info("SCHEDULER: skip, not schedulable by the externalScheduler..." + pt);
						return null;
					}
				}	

				// q.poll() must run before this scheduler's schedule(), otherwise
				// a node could be discarded while its bandwidth is still counted
				p = q.poll(); // this is where schedule() is called...

				// The queue can still refuse here if its quota changed after peek.
				if (p == null) {
					LOGGER.info("SCHEDULER: skip, not schedulable by Queue..." + pt);
					return null;
				}

				// Charges the consumed BW of the dequeued subtask's own type.
				schedule(p.getValue().getType());

				return p.getValue();
				
			} else {
				LOGGER.info("SCHEDULER: skip, not schedulable by BW... " + pt);
			}
		} 

		return null;
	}

	/**
	 * Return a DasuSubTask for whatever Type is schedulable, walk through all the
	 * queues.
	 * 
	 * @param externalSched
	 * @return
	 */
	public S poll(SchedulerInterface externalSched) {

		int aroundQueue = queueOrder.size();

		// Each queue is tried at most once per call and rotated to the tail, giving round-robin
		// service across types.
		while (aroundQueue-- > 0) {
			E pt = queueOrder.poll();	
			
			queueOrder.add(pt); // put the queue to tail

			S pst = poll(pt, externalSched);
		 if (pst != null) {
		 return pst;
		 }
		}
		 return null;
	}

	@Override
	public boolean schedulable(S p) {
		if (minuteBWLimit==-1) return true;
		
		// For example, 800 used plus 300 against a limit of 1000 is refused until older entries
		// age out.
		if (getMinutelyAllocated() + p.getType().getConsumedBW() <= minuteBWLimit)
			return true;
		return false;
	}
	
	/**
	 * returns the total consumedBW for this event
	 * In case a scheduler handles multiple event types, filter them accordingly
	 * @param eventType the type of event to get the consumed BW
	 * @return the BW this eventype has consumed in the last minute
	 */
	public int getMinutelyAllocated(EventType eventType) {
		// Sums the stored type's consumed BW, not the recorded amounts, once per schedule.
		Long now = System.currentTimeMillis();
		Iterator<Map.Entry<Long, EventType>> iter = minutelyAllocatedEventTypes.entrySet().iterator();

		Integer minutelyAllocatedTotal = 0;
		while (iter.hasNext()) {
			Map.Entry<Long, EventType> entry = iter.next();
			// Prunes only minutelyAllocatedEventTypes; minutelyAllocated is pruned by
			// getMinutelyAllocated().
			if (now - entry.getKey() > 60 * 1000) {
				iter.remove();
			} else {
				if (entry.getValue().equals(eventType)) {
					minutelyAllocatedTotal += entry.getValue().getConsumedBW();
				}
			}
		}
		return minutelyAllocatedTotal;
	}
	
	/**
	 * Sliding 60 s window over minutelyAllocated, removing expired entries while summing.
	 */
	public int getMinutelyAllocated() {
		Long now = System.currentTimeMillis();
		Iterator<Map.Entry<Long, Integer>> iter = minutelyAllocated.entrySet().iterator();

		Integer minutelyAllocatedTotal = 0;
		while (iter.hasNext()) {
			Map.Entry<Long, Integer> entry = iter.next();
			if (now - entry.getKey() > 60 * 1000) {
				iter.remove();
			} else {
				minutelyAllocatedTotal += entry.getValue();
			}
		}
		return minutelyAllocatedTotal;
	}

	/**
	 * Go through all queues, and discard all the items from a particular source
	 * 
	 * @param sourceType
	 */
	public void discardAllProbesFromSource(SourceType sourceType) {

		LOGGER.info("SCHEDULER: Engine " + sourceType + " terminated... removing remaining probe requests...");

		// remove from all queues.
		for (E e : queues.keySet()) {
			LOGGER.info("SCHEDULER: removing probes of type " + e);
			Queue q = queues.get(e);
			q.discardAllProbesFromSource(sourceType);
		}
	}

}
