package edu.melvatix.dasu.measurement.scheduler;

import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.tasks.ProbeTask.ProbeSubTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Pair;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * ProbeScheduler is a Scheduler for probe tasks. It enforces a rate limit on
 * the bandwidth consumed per minute, summed over all probe types handled by
 * this instance. There is no per-probe-type rate limit implemented.
 */
public class ProbeScheduler extends Scheduler<ProbeType, ProbeTask, ProbeSubTask> {

	private static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	private Hashtable<ProbeType, Queue> queues = new Hashtable<ProbeType, Queue>();
	private LinkedList<ProbeType> queueOrder = new LinkedList<ProbeType>();
	/**
	 * Keys are the millisecond times of schedule() calls. Calls in the same millisecond add their
	 * consumed BW into one value.
	 */
	private TreeMap<Long, Integer> minutelyAllocated = new TreeMap<Long, Integer>();
	/**
	 * -1 means no bandwidth limit. poll then dequeues without calling schedulable().
	 */
	private int minuteBWLimit = -1;

	public ProbeScheduler() {
	}

	/**
	 * set the rate limit of egress BW of DATA (bytes) packet sent out, per
	 * minute.
	 * 
	 * @param minuteBWLimit
	 */
	public ProbeScheduler(int minuteBWLimit) {
		this.minuteBWLimit = minuteBWLimit;
	}

	@Override
	public boolean addQueue(ProbeType pt, Queue q) {
		if (queues.containsKey(pt))
			return false;
		queueOrder.add(pt);
		queues.put(pt, q);
		// The inherited pollDelayedTasks, getQueueSize and discardAllProbesFromSource read Scheduler's own map.
		super.addQueue(pt, q);
		return true;
	}

	public Set<ProbeType> getQueues() {
		return queues.keySet();
	}

	@Override
	public boolean push(ProbeTask task) {

		ProbeType pt = ((ProbeTask) task).getProbeType();

		if (!queues.containsKey(pt)) {
			return false;
		}

		Queue q = queues.get(pt);
		return q.push(task);
	}

	@Override
	public int size() {
		int sum = 0;
		for (ProbeType pt : queues.keySet()) {
			sum += queues.get(pt).size();
		}
		return sum;
	}

	@Override
	public void schedule(ProbeType pt) {
		Long now = System.currentTimeMillis();
		// A second schedule in the same millisecond adds to the existing entry instead of
		// overwriting it.
		if (minutelyAllocated.containsKey(now))
			minutelyAllocated.put(now, minutelyAllocated.get(now) + pt.getConsumedBW());
		else
			minutelyAllocated.put(now, pt.getConsumedBW());
	}

	/**
	 * Return a ProbeSubTask, by walking through the available queues, if they
	 * are schedulable.
	 * 
	 * @return
	 */
	@Override
	public ProbeSubTask poll() {
		// The cast picks poll(Scheduler); a bare null would match both single-argument poll
		// overloads.
		return poll((Scheduler) null);
	}

	/**
	 * Return a ProbeSubTask for a particular ProbeType, if the sub-scheduler
	 * says it is scheduleable.
	 * 
	 * @param pt
	 * @return
	 */
	@Override
	public ProbeSubTask poll(ProbeType pt) {
		return poll(pt, (Scheduler) null);
	}

	/**
	 * Return a ProbeSubTask for a particular ProbeType, if the sub-scheduler
	 * says it is scheduleable.
	 * 
	 * @param pt
	 * @param externalSched
	 * @return
	 */
	public ProbeSubTask poll(ProbeType pt, Scheduler externalSched) {
		if (!queues.containsKey(pt)) {
			return null; // the requested ProbeType does not exist.
		}
		Queue q = queues.get(pt);
		Pair<Long, ProbeSubTask> p = q.peek();

		if (p != null) {
			// With no limit, externalSched is not consulted either.
			if (minuteBWLimit == -1) {
				// no BW limit
				p = q.poll();
				schedule(((ProbeSubTask) p.getValue()).getProbeType());
				return p.getValue();
			} else if (schedulable(((ProbeSubTask) p.getValue()))) {

				// The external check runs after this scheduler's own BW check and before
				// dequeuing, so a refusal leaves the subtask at the head.
				if (externalSched != null)
					if (!externalSched.schedulable(((ProbeSubTask) p.getValue()))) {
						return null;
					}

				p = q.poll();
				schedule(((ProbeSubTask) p.getValue()).getProbeType());
				return p.getValue();
			}
		}
		return null;
	}

	/**
	 * Return a ProbeSubTask for whatever ProbeType is schedulable, walk through
	 * all the queues.
	 * 
	 * @param externalSched
	 * @return
	 */
	public ProbeSubTask poll(Scheduler externalSched) {

		int aroundQueue = queueOrder.size();

		// Each queue is tried at most once per call. Every visited queue moves to the tail, so the
		// next call starts after the one that served.
		while (aroundQueue-- > 0) {
			ProbeType pt = queueOrder.poll();
			queueOrder.add(pt); // put the queue to tail

			ProbeSubTask pst = poll(pt, externalSched);
			if (pst != null) {
				return pst;
			}
		}
		return null;
	}

	@Override
	public boolean schedulable(ProbeSubTask p) {
		// A subtask fits if the last-minute total plus its type's consumed BW stays within the
		// limit. For example, 900 used plus 100 against a limit of 1000 passes.
		if (minuteBWLimit == -1)
			return true;
		if (getMinutelyAllocated() + ((ProbeSubTask) p).getProbeType().getConsumedBW() <= minuteBWLimit)
			return true;
		return false;
	}

	@Override
	public int getMinutelyAllocated() {
		// This is a sliding 60 s window, not a calendar minute. Expired entries are removed while
		// summing.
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
}
