package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A map with a two-part key: each first key leads to a map from second keys to values. */
public class TwoDimHashMap<K1, K2, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The second-level maps by first key. */
	private final Map<K1, Map<K2, V>> map = new HashMap<>();

	/** Stores the value under both keys; returns the value stored there before, or {@code null}. */
	public V putValue(K1 firstKey, K2 secondKey, V value) {
		// Creates the second-level map on first use. A null result also arises when null was
		// stored before.
		return map.computeIfAbsent(firstKey, key -> new HashMap<>()).put(secondKey, value);
	}

	/** Stores all values of the other map, replacing values under the same keys. */
	public void putAll(TwoDimHashMap<? extends K1, ? extends K2, ? extends V> other) {
		// Values under key pairs that the other map lacks are kept.
		other.map.forEach((firstKey, secondMap) -> secondMap
				.forEach((secondKey, value) -> putValue(firstKey, secondKey, value)));
	}

	/** Returns the value under both keys, or {@code null}. */
	public V getValue(K1 firstKey, K2 secondKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			// A missing first key, a missing second key and a stored null all give null.
			return null;
		}
		return secondMap.get(secondKey);
	}

	/** Returns the first keys (a live view). */
	public Set<K1> getFirstKeys() {
		// Removing a first key through this set drops all values stored under it.
		return map.keySet();
	}

	/** Returns a read-only view of the map from second keys to values for the first key (empty if absent). */
	public Map<K2, V> getSecondMap(K1 firstKey) {
		Map<K2, V> secondMap = map.get(firstKey);
		if (secondMap == null) {
			return Collections.emptyMap();
		}
		// Read-only, but later puts under this first key show up in it.
		return Collections.unmodifiableMap(secondMap);
	}

	/** Returns a read-only view of the values stored under the first key (empty if absent). */
	public Collection<V> getValuesByFirstKey(K1 firstKey) {
		return getSecondMap(firstKey).values();
	}

	/** Removes all entries. */
	public void clear() {
		map.clear();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
