package org.conqat.engine.persistence.store;

/** An iterator whose steps may read from storage and therefore throw. */
public interface StorageIterator<T, E extends Exception> {

	/** Returns whether there is a further element. */
	boolean hasNext() throws E;

	/** Returns the next element; only valid if {@link #hasNext()} returned {@code true}. */
	T next() throws E;
}
