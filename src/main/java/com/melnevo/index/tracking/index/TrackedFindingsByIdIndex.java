package com.melnevo.index.tracking.index;

import java.util.Collection;
import java.util.List;

import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The tracked findings of a project by finding id. The index is historised: opened at a commit, it holds the findings
 * present at that commit.
 */
@Index(name = TrackedFindingsByIdIndex.NAME, valueClasses = TrackedFinding.class)
public class TrackedFindingsByIdIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "tracked-findings-by-id";

	private final ValueIndex<TrackedFinding> delegate;

	/** Constructor. */
	public TrackedFindingsByIdIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the findings under their ids. */
	public void setFindings(Collection<TrackedFinding> findings) throws StorageException {
		for (TrackedFinding finding : findings) {
			// An existing finding with the same id is overwritten; for duplicate ids in the
			// collection the last one wins.
			delegate.setValue(finding.getId(), finding);
		}
	}

	/** Removes the findings with the ids. */
	public void removeFindings(Collection<String> findingIds) throws StorageException {
		delegate.removeValues(findingIds);
	}

	/** Returns the finding with the id, or {@code null} if there is none. */
	public TrackedFinding getFinding(String findingId) throws StorageException {
		// Null also for a null or unknown id, so callers must check before use.
		return delegate.getValue(findingId);
	}

	/** Returns the findings with the ids in the order of the ids, {@code null} for an id without a finding. */
	public List<TrackedFinding> getFindings(List<String> findingIds) throws StorageException {
		// Results line up by position with the ids, so the i-th result belongs to the i-th id.
		return delegate.getValues(findingIds);
	}
}
