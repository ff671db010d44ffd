package org.conqat.engine.persistence.index.schema;

import org.conqat.engine.persistence.store.IStore;

/**
 * Wraps the stores that storage systems hand out, e.g. to profile or to parallelise store access. Decorators are
 * installed with {@code IndexLayer.decorate}.
 */
@FunctionalInterface
public interface IStoreDecorator {

	/** Returns the store to use instead of the given store with the given name. */
	IStore decorate(String storeName, IStore store);
}
