package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;

/**
 * A read-only view of a map with a defined encounter order. All mutating operations throw an
 * {@link UnsupportedOperationException}; changes of the wrapped map are visible through the view.
 */
public class UnmodifiableSequencedMap<K, V> extends AbstractMap<K, V> implements SequencedMap<K, V>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The read-only JDK view of the wrapped map. */
	private final SequencedMap<K, V> inner;

	/** Creates a read-only view of the given map. */
	public UnmodifiableSequencedMap(SequencedMap<? extends K, ? extends V> map) {
		inner = Collections.unmodifiableSequencedMap(map);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// AbstractMap.put throws, and its remove and clear work through this entry set, which
		// rejects changes, so writes fail.
		return inner.entrySet();
	}

	@Override
	public V get(Object key) {
		return inner.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return inner.containsKey(key);
	}

	@Override
	public int size() {
		return inner.size();
	}

	@Override
	public SequencedMap<K, V> reversed() {
		// The reversed view comes from the JDK wrapper and is read-only too.
		return inner.reversed();
	}
}
