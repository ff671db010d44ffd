/*
 * Keeps a set whose membership uses reference identity by passing add, remove, contains, clear,
 * iteration and size to a set view over an IdentityHashMap, so equal but distinct objects count as
 * separate elements.
 */
package org.conqat.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A set that compares its elements by identity ({@code ==}) instead of {@link Object#equals(Object)}. */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The backing set. */
	private final Set<E> inner = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public boolean add(E element) {
		// Returns false only if this very object is already present.
		return inner.add(element);
	}

	@Override
	public boolean remove(Object element) {
		return inner.remove(element);
	}

	@Override
	public boolean contains(Object element) {
		return inner.contains(element);
	}

	@Override
	public void clear() {
		inner.clear();
	}

	@Override
	public Iterator<E> iterator() {
		// Order follows the IdentityHashMap and is unspecified.
		return inner.iterator();
	}

	@Override
	public int size() {
		return inner.size();
	}
}
