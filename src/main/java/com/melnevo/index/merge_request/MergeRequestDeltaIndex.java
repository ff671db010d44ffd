package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** The findings delta of each merge request: the findings of its source branch that its target branch lacks and vice versa. */
@Index(name = MergeRequestDeltaIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = MergeRequestDeltaIndex.MergeRequestDelta.class)
public class MergeRequestDeltaIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "merge-request-deltas";

	/**
	 * Values are Java-serialized MergeRequestDelta records.
	 */
	private final ValueIndex<MergeRequestDelta> delegate;

	/** Constructor. */
	public MergeRequestDeltaIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the delta of the merge request, if computed. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier identifier) throws StorageException {
		// The key is the lower-cased identifier, as setDelta writes it, so lookups ignore case.
		return Optional.ofNullable(delegate.getValue(identifier.toString().toLowerCase()));
	}

	/** Stores the delta of the merge request. */
	public void setDelta(MergeRequestIdentifier identifier, MergeRequestDelta delta) throws StorageException {
		// The lower-casing must stay in step with getDelta and with the key form of
		// MergeRequestIndex.
		delegate.setValue(identifier.toString().toLowerCase(), delta);
	}

	/** The ids of the added and removed findings of a merge request. */
	public record MergeRequestDelta(List<String> addedFindingIds, List<String> removedFindingIds)
			implements Serializable {

		/** Returns the numbers of added and removed findings. */
		public MergeRequestFindingCount findingCounts() {
			// Example: two added ids and one removed id give counts (2, 1).
			return new MergeRequestFindingCount(addedFindingIds.size(), removedFindingIds.size());
		}
	}
}
