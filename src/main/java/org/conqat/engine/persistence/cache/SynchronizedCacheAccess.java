package org.conqat.engine.persistence.cache;

import org.conqat.lib.commons.function.FunctionWithException;

/** Access to a shared cache object; every access holds the cache's lock, so it sees and leaves a consistent cache. */
public class SynchronizedCacheAccess<T> {

	/** The cache object. */
	private final T cache;

	/** Constructor. */
	SynchronizedCacheAccess(T cache) {
		this.cache = cache;
	}

	/** Runs the function on the cache (reading or updating it) under the cache's lock and returns its result. */
	public <R, E extends Exception> R getOrUpdate(FunctionWithException<? super T, R, E> function) throws E {
		// Locks on the cache object itself, so any other code synchronizing on it is excluded as
		// well. The function must not keep the cache for use outside the lock.
		synchronized (cache) {
			return function.apply(cache);
		}
	}
}
