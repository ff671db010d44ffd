package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Keeps the adjusted timestamp of each revision on each branch and which adjusted timestamps a branch uses, so that
 * a revision keeps its adjusted timestamp when its commit tree is built again.
 */
@Index(name = TimestampAdjustmentIndex.NAME)
public class TimestampAdjustmentIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "timestamp-adjustments";

	/** Starts the keys of the used timestamps; revision keys start with the revision. */
	private static final String USED_KEY_PREFIX = "#used#";

	/** The adjusted timestamps by revision key, and the revision keys by used timestamp key. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public TimestampAdjustmentIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the adjusted timestamp of the revision, or {@code null} if it has none. */
	public Long getAdjustedTimestamp(CommitTreeRevision revision) throws StorageException {
		String value = delegate.getValue(revisionKey(revision));
		// Values are stored as decimal strings.
		return value == null ? null : Long.valueOf(value);
	}

	/** Returns whether another revision of the branch has the adjusted timestamp. */
	public boolean isUsed(String branchName, long adjustedTimestamp) throws StorageException {
		return delegate.getValue(usedKey(branchName, adjustedTimestamp)) != null;
	}

	/** Stores the adjusted timestamp of the revision. */
	public void setAdjustedTimestamp(CommitTreeRevision revision, long adjustedTimestamp) throws StorageException {
		// Both entries are written, so the adjusted timestamp counts as used on the branch once
		// the revision has it. The used entry holds the revision.
		delegate.setValue(revisionKey(revision), String.valueOf(adjustedTimestamp));
		delegate.setValue(usedKey(revision.getBranchName(), adjustedTimestamp), revision.getRevision());
	}

	private static String revisionKey(CommitTreeRevision revision) {
		// E.g. revision "abc123" on branch "main" gives "abc123@main". The same revision on
		// another branch has its own entry.
		return revision.getRevision() + "@" + revision.getBranchName();
	}

	private static String usedKey(String branchName, long adjustedTimestamp) {
		// E.g. "#used#main#1700000000000". The prefix keeps these keys apart from the revision
		// keys.
		return USED_KEY_PREFIX + branchName + "#" + adjustedTimestamp;
	}
}
