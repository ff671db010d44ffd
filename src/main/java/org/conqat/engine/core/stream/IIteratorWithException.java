package org.conqat.engine.core.stream;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jspecify.annotations.Nullable;

/** An iterator whose operations may throw checked exceptions of type {@code E}, e.g. when reading from storage. */
public interface IIteratorWithException<T, E extends Exception> {

	/** Returns whether there is another element. */
	boolean hasNext() throws E;

	/** Returns the next element; fails with a {@link NoSuchElementException} if there is none. */
	T next() throws E;

	/**
	 * Returns an iterator over the elements of the given (plain) iterator, which throws no exceptions. The exception
	 * class only fixes the type {@code E} and may be {@code null} where the target type determines it.
	 */
	static <T, E extends Exception> IIteratorWithException<T, E> ofIterator(Iterator<? extends T> iterator,
			@Nullable Class<E> exceptionClass) {
		// The returned iterator never throws E, and exceptionClass is not used at runtime. When
		// the plain iterator is exhausted, next passes on its NoSuchElementException.
		return new IIteratorWithException<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				return iterator.next();
			}
		};
	}
}
