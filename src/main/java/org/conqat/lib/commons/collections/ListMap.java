package org.conqat.lib.commons.collections;

import java.util.ArrayList;
import java.util.List;

/** A map from keys to lists of values, keeping the order in which values were added. */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty map. */
	public ListMap() {
	}

	/** Creates a copy of the given map with new lists. */
	public ListMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	/** Returns a new map holding the given values under the key. */
	public static <K, V> ListMap<K, V> of(K key, List<? extends V> values) {
		ListMap<K, V> result = new ListMap<>();
		result.addAll(key, values);
		return result;
	}

	@Override
	protected List<V> createCollection() {
		// A new ArrayList per key keeps repeated values and the order in which they were added.
		return new ArrayList<>();
	}
}
