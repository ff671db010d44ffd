package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An ordered list of pairs, stored as two parallel lists. Unlike a map, keys may repeat and the insertion order is
 * kept. It serializes to JSON as a list of pairs.
 */
@JsonSerialize(as = Iterable.class)
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The first elements. */
	private final ArrayList<S> firstElements;

	/** The second elements, parallel to {@link #firstElements}. */
	private final ArrayList<T> secondElements;

	/** Creates an empty list. */
	public PairList() {
		// Reserves 16 slots in each list before either has to grow.
		this(16);
	}

	/** Creates an empty list with the given initial capacity. */
	public PairList(int initialCapacity) {
		firstElements = new ArrayList<>(initialCapacity);
		secondElements = new ArrayList<>(initialCapacity);
	}

	/** Creates a list of the entries of the given map, in the map's iteration order. */
	public PairList(Map<? extends S, ? extends T> map) {
		// Reserves exactly the map size, so the copy never regrows.
		this(map.size());
		map.forEach(this::add);
	}

	/** Returns a new empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		// Capacity 0 reserves nothing; the first add grows both lists.
		return new PairList<>(0);
	}

	/** Returns a list holding the single pair of the given values. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a list of the given pairs. */
	@SafeVarargs
	public static <S, T> PairList<S, T> fromPairs(ImmutablePair<? extends S, ? extends T>... pairs) {
		PairList<S, T> result = new PairList<>(pairs.length);
		for (ImmutablePair<? extends S, ? extends T> pair : pairs) {
			result.add(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns a list of the entries of the given map, in the map's iteration order. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		return new PairList<>(map);
	}

	/**
	 * Returns a list pairing the elements of both lists at the same index.
	 *
	 * @throws IllegalArgumentException
	 *             if the lists differ in size.
	 */
	public static <S, T> PairList<S, T> zip(List<? extends S> firstElements, List<? extends T> secondElements) {
		// Checked before copying, so the two lists can never differ in length.
		if (firstElements.size() != secondElements.size()) {
			throw new IllegalArgumentException("Cannot zip lists of different sizes: " + firstElements.size() + " and "
					+ secondElements.size());
		}
		PairList<S, T> result = new PairList<>(firstElements.size());
		// Copies the elements directly. Equal sizes keep the pair at index i made of both elements
		// at index i.
		result.firstElements.addAll(firstElements);
		result.secondElements.addAll(secondElements);
		return result;
	}

	/** Returns a collector that gathers a stream of pairs into a {@link PairList}, in encounter order. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		// The combiner appends the right part after the left one, so parallel streams keep
		// encounter order.
		return Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()), (left, right) -> {
			left.addAll(right);
			return left;
		});
	}

	/** Appends a pair. */
	public void add(S first, T second) {
		// Both lists always grow together, so every index addresses one element in each list.
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Appends all pairs of the given list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstElements.addAll(other.firstElements);
		secondElements.addAll(other.secondElements);
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list holds no pair. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
	}

	/** Returns the first element of the pair at the given index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element of the pair at the given index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Returns the index of the first pair whose first element equals the given one, if any. */
	public Optional<Integer> indexOfFirst(S first) {
		// Compares with equals and also finds a null first element. Later pairs with the same
		// first element are not reported.
		int index = firstElements.indexOf(first);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(index);
	}

	/** Returns a read-only view of the first elements. */
	public UnmodifiableList<S> getFirstList() {
		// The view is live: pairs added later show up in it.
		return new UnmodifiableList<>(firstElements);
	}

	/** Returns a read-only view of the second elements. */
	public UnmodifiableList<T> getSecondList() {
		return new UnmodifiableList<>(secondElements);
	}

	/** Returns a new, modifiable copy of the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new, modifiable copy of the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns a new list with the same pairs in reverse order. */
	public PairList<S, T> reversed() {
		PairList<S, T> result = new PairList<>(size());
		for (int i = size() - 1; i >= 0; i--) {
			result.add(getFirst(i), getSecond(i));
		}
		return result;
	}

	/** Returns a new list with the same first elements and the second elements mapped by the given function. */
	public <R> PairList<S, R> mapSecond(Function<? super T, ? extends R> mapper) {
		PairList<S, R> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(getFirst(i), mapper.apply(getSecond(i)));
		}
		return result;
	}

	/** Returns the results of the function applied to each pair, in order. */
	public <R> List<R> map(BiFunction<? super S, ? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(size());
		// The mapper runs once per pair, in list order, and its results keep that order.
		forEach((first, second) -> result.add(mapper.apply(first, second)));
		return result;
	}

	/** Returns the pairs for which the predicate holds, in order. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		forEach((first, second) -> {
			if (predicate.test(first, second)) {
				result.add(first, second);
			}
		});
		return result;
	}

	/**
	 * Returns a new map from first to second elements, in list order. For a repeated first element, the last pair
	 * wins.
	 */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		// put replaces earlier values, but a key keeps the position of its first pair, e.g.
		// [(a,1),(b,2),(a,3)] gives {a=3, b=2}.
		forEach(result::put);
		return result;
	}

	/** Calls the given consumer with the elements of each pair, in list order. */
	public void forEach(BiConsumer<? super S, ? super T> consumer) {
		// size() is read on every step, so pairs the consumer appends are visited as well.
		for (int i = 0; i < size(); i++) {
			consumer.accept(getFirst(i), getSecond(i));
		}
	}

	/** Returns a sequential stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		// The stream is lazy and reads the pairs only when the terminal operation runs. Each
		// element is a new Pair.
		return IntStream.range(0, size()).mapToObj(i -> new Pair<>(getFirst(i), getSecond(i)));
	}

	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				// Reads the current size on each call. The iterator has no check for changes made
				// during iteration.
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Creates a new Pair per call. Removal through the iterator is not supported.
				Pair<S, T> pair = new Pair<>(getFirst(index), getSecond(index));
				index++;
				return pair;
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Lists are equal only with the same pairs in the same order; subclasses may compare
		// equal.
		return other instanceof PairList<?, ?> list && firstElements.equals(list.firstElements)
				&& secondElements.equals(list.secondElements);
	}

	@Override
	public int hashCode() {
		// Hashes the same lists that equals compares, which keeps the two consistent.
		return Objects.hash(firstElements, secondElements);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			// Produces e.g. [(a,1), (b,2)]; an empty list gives [].
			builder.append('(').append(getFirst(i)).append(',').append(getSecond(i)).append(')');
		}
		return builder.append(']').toString();
	}
}
