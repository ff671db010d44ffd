package com.melnevo.core.runtime.impl.worker;

import org.conqat.engine.persistence.index.schema.IStoreDecorator;
import org.conqat.engine.persistence.store.IStore;

/**
 * Prepares the stores of a storage layer for reads from many threads at once, as the threads serving requests do.
 * The in-memory stores are safe for concurrent reads and writes (they are built on concurrent maps), so they are
 * handed out unchanged.
 */
public class MultiThreadedReadsStorageSystemProviderDecorator implements IStoreDecorator {

	@Override
	public IStore decorate(String storeName, IStore store) {
		// The store passed in is returned as it is, with no wrapper, so callers share that very
		// instance.
		return store;
	}
}
