package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Counts occurrences of elements (a bag or multiset). An element that was never counted has the count 0 and is not
 * among the keys.
 */
public class CounterSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The counts by element; only elements with a count are present. */
	private final Map<E, Integer> counts = new LinkedHashMap<>();

	/** Creates an empty counter set. */
	public CounterSet() {
	}

	/** Creates a counter set that counts each occurrence of the given elements once. */
	public CounterSet(Collection<? extends E> elements) {
		// Duplicates in the collection raise the count, e.g. [a, b, a] gives a=2, b=1.
		elements.forEach(this::inc);
	}

	/** Returns a new empty counter set. */
	public static <E> CounterSet<E> empty() {
		return new CounterSet<>();
	}

	/** Increments the count of the element by one. */
	private void inc(E element) {
		inc(element, 1);
	}

	/** Adds the given amount to the count of the element. */
	private void inc(E element, int amount) {
		// Inserts the amount for a new element or adds it to the existing count. Counts only grow
		// from positive amounts, so every key has a count of at least 1.
		counts.merge(element, amount, Integer::sum);
	}

	/** Returns the count of the element, 0 if it was never counted. */
	public int getValue(E element) {
		return counts.getOrDefault(element, 0);
	}

	/** Returns the counted elements (a live view). */
	public Set<E> getKeys() {
		return counts.keySet();
	}

	/** Returns a new counter set whose counts are the sums of the counts of this and the given sets. */
	@SafeVarargs
	public final CounterSet<E> newJoinedWith(CounterSet<? extends E>... others) {
		CounterSet<E> result = new CounterSet<>();
		// This set's counts go in first, so its keys keep their order, followed by keys first seen
		// in the others. No input set is changed.
		counts.forEach(result::inc);
		for (CounterSet<? extends E> other : others) {
			other.counts.forEach(result::inc);
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		// Map equality ignores insertion order, so sets with the same counts are equal however
		// they were filled.
		return other instanceof CounterSet<?> counterSet && counts.equals(counterSet.counts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(counts);
	}

	@Override
	public String toString() {
		return counts.toString();
	}
}
