package org.conqat.engine.persistence.index.collections;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Hands out ids that are unique over the lifetime of the storage: the last id is kept in the store. Ids are unique
 * among the ids of one instance; instances over the same store must not be used at the same time.
 */
@Index(name = DurableIdGenerator.NAME)
public class DurableIdGenerator implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "durable-ids";

	/** The key of the last id handed out. */
	private static final String LAST_ID_KEY = "last-id";

	/** The last id handed out. */
	private final ValueIndex<Long> lastId;

	/** Constructor. */
	public DurableIdGenerator(IStore store) {
		lastId = ValueIndex.forSerializable(store);
	}

	/** Returns a new id. */
	public synchronized long getNextId() {
		try {
			Long last = lastId.getValue(LAST_ID_KEY);
			// The first id handed out is 1 when nothing is stored yet. A stored last id of 41
			// gives 42.
			long next = last == null ? 1 : last + 1;
			// The new id is stored before it is returned, so a later instance over the same store
			// continues after it.
			lastId.setValue(LAST_ID_KEY, next);
			return next;
		} catch (StorageException e) {
			// The checked storage failure is wrapped unchecked, so callers of getNextId need not
			// handle StorageException; the cause is kept.
			throw new IllegalStateException("Could not read or write the last id: " + e.getMessage(), e);
		}
	}
}
