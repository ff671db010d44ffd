package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * A pair of two values that cannot be changed after creation. Pairs are equal if both values are equal.
 * Pairs of comparable values compare by the first value, then by the second, with {@code null} first.
 */
public class ImmutablePair<S, T> implements Comparable<ImmutablePair<S, T>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Compares comparable values, {@code null} first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final Comparator<Object> VALUE_COMPARATOR = Comparator
			.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));

	/** The first value. */
	private final S first;

	/** The second value. */
	private final T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// The type pattern also accepts subclasses, so a Pair equals an ImmutablePair with equal
		// values, in line with their equal hash codes.
		return other instanceof ImmutablePair<?, ?> pair && Objects.equals(first, pair.first)
				&& Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Both values must be {@link Comparable} (or {@code null}), otherwise a {@link ClassCastException} is thrown.
	 */
	@Override
	public int compareTo(ImmutablePair<S, T> other) {
		// The second values are compared only when the first values tie. A result of 0 need not
		// mean equals holds, e.g. BigDecimal 1.0 and 1.00.
		int result = VALUE_COMPARATOR.compare(first, other.first);
		if (result != 0) {
			return result;
		}
		return VALUE_COMPARATOR.compare(second, other.second);
	}

	@Override
	public String toString() {
		// Null values print as null, with no space after the comma, e.g. (1,null).
		return "(" + first + "," + second + ")";
	}
}
