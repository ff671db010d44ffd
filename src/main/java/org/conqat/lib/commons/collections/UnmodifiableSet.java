package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A read-only view of a set. All mutating operations throw an {@link UnsupportedOperationException}; changes of the
 * wrapped set are visible through the view.
 */
public class UnmodifiableSet<E> extends AbstractSet<E> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The read-only JDK view of the wrapped set. */
	private final Set<E> inner;

	/** Creates a read-only view of the given set. */
	public UnmodifiableSet(Set<? extends E> set) {
		inner = Collections.unmodifiableSet(set);
	}

	/** Returns a read-only set of the given elements, keeping their iteration order. */
	public static <E> UnmodifiableSet<E> of(Collection<? extends E> elements) {
		// Copies into a new set, so later changes to the collection are not seen. Duplicates
		// collapse to their first position, e.g. [b, a, b] gives [b, a].
		return new UnmodifiableSet<>(new LinkedHashSet<>(elements));
	}

	@Override
	public Iterator<E> iterator() {
		// AbstractSet removal goes through this iterator, whose remove rejects changes.
		return inner.iterator();
	}

	@Override
	public int size() {
		return inner.size();
	}

	@Override
	public boolean contains(Object o) {
		return inner.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return inner.containsAll(collection);
	}

	@Override
	public Object[] toArray() {
		return inner.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return inner.toArray(array);
	}
}
