package edu.melvatix.dasu.util;

import java.util.LinkedHashSet;

/**
 * A set that keeps at most a given number of entries, in the order they were added; adding past
 * that size drops the oldest entries.
 */
public class HashSetCache<T> extends LinkedHashSet<T> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public HashSetCache(int maxEntries) {
		this.maxEntries = maxEntries;
	}

	@Override
	public synchronized boolean add(T entry) {
		boolean added = super.add(entry);
		while (size() > maxEntries) {
			remove(iterator().next());
		}
		return added;
	}
}
