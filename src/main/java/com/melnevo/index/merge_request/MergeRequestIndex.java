package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Stores the known merge requests of a project by their identifier. Lookups ignore case, like the keys of the AI
 * merge request review index, whose identifiers come back lower-cased.
 */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { MergeRequest.class, Long.class })
public class MergeRequestIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "merge-requests";

	/** The key prefix of the voting-relevant change times, kept beside the merge requests. */
	private static final String VOTING_CHANGE_PREFIX = "#voting-change#";

	private final ValueIndex<MergeRequest> delegate;

	// Shares the store with the merge requests; its keys carry VOTING_CHANGE_PREFIX to keep them
	// apart.
	private final ValueIndex<Long> votingChangeTimestamps;

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
		votingChangeTimestamps = ValueIndex.forSerializable(store);
	}

	/** Returns the stored merge request with the identifier, if any. */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		return Optional.ofNullable(delegate.getValue(createKey(identifier)));
	}

	/**
	 * Stores the merge request, replacing the entry with the same identifier. Returns whether it needs a new vote,
	 * i.e. whether no entry was stored before or the stored one differs.
	 */
	public boolean reAssociateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		// Read before writing, so the returned flag compares against the previous entry; with no
		// previous entry the result is true.
		MergeRequest stored = delegate.getValue(createKey(mergeRequest.identifier));
		delegate.setValue(createKey(mergeRequest.identifier), mergeRequest);
		return !mergeRequest.equals(stored);
	}

	/** Removes the merge request with the identifier, if stored. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		delegate.removeValue(createKey(identifier));
	}

	/** Returns all stored merge requests. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		// Timestamp keys must be filtered out, or their Long values would be read as merge
		// requests.
		return delegate.getValues(
				delegate.getAllKeys().stream().filter(key -> !key.startsWith(VOTING_CHANGE_PREFIX)).toList());
	}

	/** Records now as the time of the latest change of the merge requests that needs a new vote. */
	public void addVotingRelevantChangeTimestamp(List<MergeRequest> mergeRequests) throws StorageException {
		for (MergeRequest mergeRequest : mergeRequests) {
			// Each merge request gets its own clock reading, so the times written in one call can
			// differ by milliseconds.
			votingChangeTimestamps.setValue(VOTING_CHANGE_PREFIX + createKey(mergeRequest.identifier),
					System.currentTimeMillis());
		}
	}

	// Lower-casing makes lookups ignore case; other indexes that key by identifier must use the
	// same form.
	private static String createKey(MergeRequestIdentifier identifier) {
		return identifier.toString().toLowerCase();
	}
}
