package org.conqat.engine.persistence.index.schema;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/** The storage system of indexes kept once for the whole server. Global stores are not historised. */
public class GlobalStorageSystem extends StorageSystemBase {

	/** Constructor for an empty storage system. */
	public GlobalStorageSystem() {
		super();
	}

	/** Constructor for a view on the stores of another global storage system with the given decorators. */
	public GlobalStorageSystem(GlobalStorageSystem other, List<IStoreDecorator> decorators) {
		super(other, decorators);
	}

	/** Opens the global index of the given class over the store named by its {@code @Index} annotation. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		// Global indexes are opened with a null option, so they always see the non-historised
		// store, and no schema records them.
		return openIndex(indexClass, getIndexName(indexClass), null);
	}
}
