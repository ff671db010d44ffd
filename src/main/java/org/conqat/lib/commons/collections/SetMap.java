package org.conqat.lib.commons.collections;

import java.util.HashSet;
import java.util.Set;

/** A map from keys to sets of values. */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty map. */
	public SetMap() {
	}

	/** Creates a copy of the given map with new sets. */
	public SetMap(CollectionMap<? extends K, ? extends V, ?> other) {
		addAll(other);
	}

	@Override
	protected Set<V> createCollection() {
		// A HashSet per key drops repeated values and keeps no defined order.
		return new HashSet<>();
	}
}
