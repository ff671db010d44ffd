package org.conqat.lib.commons.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A read-only view of a list. All mutating operations throw an {@link UnsupportedOperationException}; changes of the
 * wrapped list are visible through the view.
 */
public class UnmodifiableList<E> extends AbstractList<E> implements RandomAccess, Serializable {

	private static final long serialVersionUID = 1L;

	/** The read-only JDK view of the wrapped list. */
	private final List<E> inner;

	/** Creates a read-only view of the given list. */
	public UnmodifiableList(List<? extends E> list) {
		// Wraps without copying. Taking a list of a subtype as List<E> is sound only because no
		// element can be written through the view.
		inner = Collections.unmodifiableList(list);
	}

	@Override
	public E get(int index) {
		return inner.get(index);
	}

	@Override
	public int size() {
		return inner.size();
	}

	@Override
	public boolean contains(Object o) {
		// Reads go straight to the wrapped view instead of the AbstractList defaults. add, set and
		// remove keep the AbstractList versions, which throw.
		return inner.contains(o);
	}

	@Override
	public int indexOf(Object o) {
		return inner.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return inner.lastIndexOf(o);
	}

	@Override
	public Iterator<E> iterator() {
		return inner.iterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return inner.listIterator(index);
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
