package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import java.util.List;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The rollbacks of a project that were postponed for manual inspection, the latest one per rollback id. */
@Index(name = PostponedRollbackIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = RollbackRequest.class)
public class PostponedRollbackIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "postponed-rollbacks";

	/** The rollbacks by id. */
	private final ValueIndex<RollbackRequest> delegate;

	/** Constructor. */
	public PostponedRollbackIndex(IStore store) {
		// Values are stored in serialized form, so RollbackRequest must stay serializable for
		// stored entries to be read back.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the postponed rollback, replacing one with the same id. */
	public void insertPostponedRollback(RollbackRequest rollbackRequest) throws StorageException {
		// Keyed by the rollback id, so postponing the same rollback again overwrites the earlier
		// request instead of adding a second entry.
		delegate.setValue(rollbackRequest.id(), rollbackRequest);
	}

	/** Returns the postponed rollbacks, ordered by id. */
	public List<RollbackRequest> getPostponedRollbacks() throws StorageException {
		return delegate.getEntriesStartingWith("").extractSecondList();
	}
}
