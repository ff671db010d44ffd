package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.conqat.lib.commons.function.FunctionWithException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for collections. Methods that return a collection return a new one and leave their arguments
 * unchanged, unless stated otherwise.
 */
public final class CollectionUtils {

	/**
	 * The delimiter between the values of a multi-value string. A delimiter or backslash that is part of a value is
	 * escaped with a backslash.
	 */
	public static final String MULTI_VALUE_DELIMITER = ",";

	/** The character that escapes the next character in a multi-value string. */
	private static final char MULTI_VALUE_ESCAPE_CHARACTER = '\\';

	/**
	 * Rejects instantiation, even through reflection.
	 */
	private CollectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** A two-argument consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface BiConsumerWithException<S, T, E extends Exception> {

		/** Performs the operation on the given arguments. */
		void accept(S first, T second) throws E;
	}

	/** Returns a new modifiable hash set of the given elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		// Duplicate elements collapse into one.
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns a read-only set of the given elements. */
	@SafeVarargs
	public static <T> UnmodifiableSet<T> asUnmodifiableHashSet(T... elements) {
		return new UnmodifiableSet<>(asHashSet(elements));
	}

	/** Returns a read-only view of the given set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<? extends T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the given list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<? extends T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the given map, keeping its order. */
	public static <K, V> UnmodifiableSequencedMap<K, V> asUnmodifiable(SequencedMap<? extends K, ? extends V> map) {
		return new UnmodifiableSequencedMap<>(map);
	}

	/** Returns a read-only empty list. */
	public static <T> UnmodifiableList<T> emptyList() {
		return new UnmodifiableList<>(Collections.emptyList());
	}

	/** Returns a read-only empty set. */
	public static <T> UnmodifiableSet<T> emptySet() {
		return new UnmodifiableSet<>(Collections.emptySet());
	}

	/** Returns a read-only empty map. */
	public static <K, V> Map<K, V> emptyMap() {
		return Collections.emptyMap();
	}

	/**
	 * Returns a new map of the given pairs, in the given order. For a repeated key, the last pair wins.
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> asMap(ImmutablePair<? extends K, ? extends V>... pairs) {
		Map<K, V> result = new LinkedHashMap<>();
		for (ImmutablePair<? extends K, ? extends V> pair : pairs) {
			// A repeated key keeps its first position but takes the last value. Example: (a,1),
			// (b,2), (a,3) give {a=3, b=2}.
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns a new map from the keys to the values at the same index, in list order. */
	public static <K, V> Map<K, V> zipAsMap(List<? extends K> keys, List<? extends V> values) {
		Map<K, V> result = new LinkedHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			// The loop runs over the keys only. Extra values are ignored, and fewer values than
			// keys throw IndexOutOfBoundsException. A repeated key keeps its last value.
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns whether the given collection is {@code null} or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns whether the index is within the bounds of the given list. */
	public static boolean isValidIndex(int index, List<?> list) {
		// An index equal to the size is out of bounds.
		return index >= 0 && index < list.size();
	}

	/** Returns the last element of the list, or {@code null} if it is empty. */
	public static <T> T getLast(List<T> list) {
		if (list.isEmpty()) {
			return null;
		}
		// A null result can also mean that the last element itself is null.
		return list.get(list.size() - 1);
	}

	/** Returns some element of the collection (the first in iteration order), or {@code null} if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		}
		// For collections without a defined order, which element is returned is unspecified.
		return collection.iterator().next();
	}

	/** Returns whether any element of the collection matches the predicate. */
	public static <T> boolean anyMatch(Collection<T> collection, Predicate<? super T> predicate) {
		for (T element : collection) {
			if (predicate.test(element)) {
				// Stops at the first match, so the predicate is not applied to later elements.
				return true;
			}
		}
		return false;
	}

	/** Returns the index of the first list element that matches the predicate, or -1 if none does. */
	public static <T> int indexOfFirstMatch(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns a new list of the elements that match the predicate, in iteration order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (predicate.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns a new list of the non-{@code null} elements, in iteration order. */
	public static <T> List<T> filterNullEntries(Collection<T> collection) {
		return filter(collection, Objects::nonNull);
	}

	/** Returns a new list of the mapped elements, in iteration order. */
	public static <T, R> List<R> map(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		// The list is presized to the collection size to avoid regrowth.
		List<R> result = new ArrayList<>(collection.size());
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new hash set of the mapped elements. */
	public static <T, R> Set<R> mapToSet(Collection<T> collection, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list of the mapped elements that match the predicate, in iteration order. */
	public static <T, R> List<R> filterAndMap(Collection<T> collection, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(mapper.apply(element));
			}
		}
		return result;
	}

	/** Returns a new list of the elements, sorted by their natural order. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.sort(result);
		return result;
	}

	/** Returns a new list of the elements, sorted by the comparator (stable). */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		// List.sort is stable, so equal elements keep their iteration order.
		result.sort(comparator);
		return result;
	}

	/** Returns a new list of the elements in reverse iteration order. */
	public static <T> List<T> reverse(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		Collections.reverse(result);
		return result;
	}

	/** Returns a new list of the first {@code limit} elements (all if the list is shorter). */
	public static <T> List<T> limitList(int limit, List<T> list) {
		if (limit < 0) {
			// Without this check, subList(0, -1) would throw a less clear
			// IndexOutOfBoundsException.
			throw new IllegalArgumentException("Limit must not be negative: " + limit);
		}
		// Copied because subList is a view backed by the argument.
		return new ArrayList<>(list.subList(0, Math.min(limit, list.size())));
	}

	/** Returns a new modifiable list of {@code count} elements, element i created by {@code factory.apply(i)}. */
	public static <T> List<T> repeat(IntFunction<? extends T> factory, int count) {
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(factory.apply(i));
		}
		return result;
	}

	/** Returns a new hash set of the elements contained in both collections. */
	public static <T> HashSet<T> intersectionSet(Collection<? extends T> first, Collection<? extends T> second) {
		HashSet<T> result = new HashSet<>(first);
		// retainAll calls contains on the argument once per element. A non-set argument is copied
		// into a hash set first, which keeps each lookup constant rather than linear.
		result.retainAll(second instanceof Set ? second : new HashSet<>(second));
		return result;
	}

	/** Returns a new hash set of the elements contained in any of the collections. */
	@SafeVarargs
	public static <T> HashSet<T> unionSet(Collection<? extends T>... collections) {
		HashSet<T> result = new HashSet<>();
		for (Collection<? extends T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/**
	 * Returns a new set of the elements of the first collection that are not in the second one, in the iteration
	 * order of the first.
	 */
	public static <T> Set<T> subtract(Collection<T> collection, Collection<?> toRemove) {
		Set<T> result = new LinkedHashSet<>(collection);
		removeAll(result, toRemove);
		return result;
	}

	/** Returns a new hash set of the elements of the first collection that are not in the second one. */
	public static <T> Set<T> differenceSet(Collection<T> collection, Collection<?> toRemove) {
		Set<T> result = new HashSet<>(collection);
		removeAll(result, toRemove);
		return result;
	}

	/**
	 * Returns a new list of the elements of the first collection whose key is not the key of any element of the second
	 * one, in iteration order. Duplicates in the first collection are kept.
	 */
	public static <T, K> List<T> difference(Function<? super T, ? extends K> keyExtractor, Collection<T> collection,
			Collection<T> toRemove) {
		// The keys to remove are computed once into a hash set, so each element is checked in
		// constant time.
		Set<K> keysToRemove = new HashSet<>(map(toRemove, keyExtractor));
		return filter(collection, element -> !keysToRemove.contains(keyExtractor.apply(element)));
	}

	/**
	 * Removes all given elements from the collection, calling {@link Collection#remove(Object)} for each. Unlike
	 * {@link Collection#removeAll(Collection)} on a set, this never scans the elements to remove once per set element.
	 */
	public static void removeAll(Collection<?> collection, Collection<?> toRemove) {
		// On a list, each remove drops only the first equal element. An element that appears twice
		// must appear twice in toRemove to vanish completely.
		for (Object element : toRemove) {
			collection.remove(element);
		}
	}

	/** Returns a new hash map holding the entries of the given map except those with one of the given keys. */
	public static <K, V> Map<K, V> copyWithEntriesRemoved(Map<K, V> map, Collection<?> keysToRemove) {
		Map<K, V> result = new HashMap<>(map);
		// Removing through the key set removes the matching entries from the map.
		removeAll(result.keySet(), keysToRemove);
		return result;
	}

	/** Calls the consumer with the elements of both lists at each index of the first list, in order. */
	public static <S, T> void forEach(List<S> first, List<T> second, BiConsumer<? super S, ? super T> consumer) {
		for (int i = 0; i < first.size(); i++) {
			// Runs over the first list's indexes. A shorter second list throws
			// IndexOutOfBoundsException, and extra elements of a longer one are ignored.
			consumer.accept(first.get(i), second.get(i));
		}
	}

	/**
	 * Calls the consumer with the elements of both lists at each index, in order, passing on its exception. Elements
	 * are read by index, so the consumer may replace list elements.
	 */
	public static <S, T, E extends Exception> void forEachWithException(List<S> first, List<T> second,
			BiConsumerWithException<? super S, ? super T, ? extends E> consumer) throws E {
		for (int i = 0; i < first.size(); i++) {
			// The size is read again on every pass, so the consumer sees the lists as they
			// currently are.
			consumer.accept(first.get(i), second.get(i));
		}
	}

	/**
	 * Like {@link Map#computeIfAbsent(Object, Function)}, but the function may throw a checked exception. If two
	 * threads compute a value for the same key of a concurrent map, the value stored first is returned to both.
	 */
	public static <K, V, E extends Exception> V computeIfAbsentWithException(Map<K, V> map, K key,
			FunctionWithException<? super K, ? extends V, ? extends E> function) throws E {
		// A key mapped to null counts as absent, so the function runs again for it.
		V value = map.get(key);
		if (value != null) {
			return value;
		}
		// The function runs outside the map. With a concurrent map, two threads may both run it
		// for the same key, but only one result is kept.
		value = function.apply(key);
		if (value == null) {
			// A null result stores nothing, just as with Map.computeIfAbsent.
			return null;
		}
		// putIfAbsent returns the value another thread stored meanwhile, and that value wins.
		V existing = map.putIfAbsent(key, value);
		if (existing != null) {
			return existing;
		}
		return value;
	}

	/**
	 * Splits a multi-value string at each unescaped {@link #MULTI_VALUE_DELIMITER} and removes the escaping. With
	 * {@code trimAndSkipEmpty}, values are trimmed and empty values are dropped.
	 */
	public static List<String> parseMultiValueStringToList(String multiValueString, boolean trimAndSkipEmpty) {
		List<String> values = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < multiValueString.length(); i++) {
			char character = multiValueString.charAt(i);
			// A backslash takes the next character literally, so "a\,b,c" gives "a,b" and "c". A
			// backslash at the very end has no next character and is kept as is.
			if (character == MULTI_VALUE_ESCAPE_CHARACTER && i + 1 < multiValueString.length()) {
				current.append(multiValueString.charAt(++i));
			} else if (multiValueString.startsWith(MULTI_VALUE_DELIMITER, i)) {
				values.add(current.toString());
				current.setLength(0);
				i += MULTI_VALUE_DELIMITER.length() - 1;
			} else {
				current.append(character);
			}
		}
		// The last value is always added, so empty input gives one empty string and "a," gives "a"
		// and "". With trimAndSkipEmpty, both lose their empty values.
		values.add(current.toString());
		if (!trimAndSkipEmpty) {
			return values;
		}
		// Trimming happens after unescaping, so escaped spaces at the ends of a value are trimmed
		// as well.
		return values.stream().map(String::trim).filter(value -> !value.isEmpty()).collect(Collectors.toList());
	}

	/** Returns a collector into a read-only list, in encounter order. */
	public static <T> Collector<T, ?, UnmodifiableList<T>> toUnmodifiableList() {
		return Collectors.collectingAndThen(Collectors.toList(), UnmodifiableList::new);
	}

	/**
	 * Returns a collector that yields the single element of the stream.
	 *
	 * @throws IllegalArgumentException
	 *             (on collecting) if the stream does not hold exactly one element.
	 */
	public static <T> Collector<T, ?, T> toOnlyElement() {
		return Collectors.collectingAndThen(Collectors.toList(), list -> {
			// The whole stream is collected before the check, so the count in the message is
			// exact. Both an empty stream and several elements fail.
			if (list.size() != 1) {
				throw new IllegalArgumentException("Expected exactly one element, but got " + list.size());
			}
			return list.get(0);
		});
	}
}
