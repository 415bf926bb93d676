package edu.melvatix.dasu.signal.holders;

import java.util.LinkedList;

import edu.melvatix.dasu.util.Util;

/**
 * The last <code>size</code> values of a signal of this session, each with the time it was set.
 * Nothing of it is kept across sessions.
 */
public class SessionSignalHolder {

	private final int size;
	private final LinkedList<Object> values = new LinkedList<Object>();
	private final LinkedList<Long> time = new LinkedList<Long>();

	public SessionSignalHolder(int size) {
		this.size = size;
	}

	/** Adds a value; past the size the oldest value goes. */
	public synchronized void set(Object value) {
		values.add(value);
		time.add(Util.currentGMTTime());
		if (values.size() > size) {
			values.removeFirst();
			time.removeFirst();
		}
	}

	public synchronized LinkedList<Object> getValues() {
		return new LinkedList<Object>(values);
	}

	public synchronized LinkedList<Long> getTime() {
		return new LinkedList<Long>(time);
	}

	@Override
	public synchronized String toString() {
		return "SessionSignalHolder: time: " + time + " values: " + values;
	}
}
