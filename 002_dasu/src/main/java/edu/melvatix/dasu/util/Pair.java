package edu.melvatix.dasu.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and a value. Pairs order by their keys (a PriorityBlockingQueue of pairs keyed by time
 * hands out the earliest first) and are equal when both key and value are equal.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final A key;
	private final B value;

	public Pair(A key, B value) {
		this.key = key;
		this.value = value;
	}

	public A getKey() {
		return key;
	}

	public B getValue() {
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Pair<A, B> other) {
		return ((Comparable<A>) key).compareTo(other.key);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) other;
		return Objects.equals(key, p.key) && Objects.equals(value, p.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}

	@Override
	public String toString() {
		return "(" + key + ", " + value + ")";
	}
}
