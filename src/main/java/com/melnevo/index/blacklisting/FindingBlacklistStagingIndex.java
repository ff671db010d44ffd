package com.melnevo.index.blacklisting;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Requested flagging changes not yet applied: each {@link FindingBlacklistCommit} is written at its own commit, so
 * the commits of this historised index's branching layer are the requests. The
 * {@link FindingBlacklistChangeRetriever} applies them to the {@link FindingBlacklistIndex}.
 */
@Index(name = FindingBlacklistStagingIndex.NAME, valueClasses = FindingBlacklistCommit.class)
public class FindingBlacklistStagingIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "finding-blacklist-staging";

	/** The single key the commit info is stored under. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	private final ValueIndex<FindingBlacklistCommit> delegate;

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the newest commit info visible through the history option the index was opened with, or null. */
	public FindingBlacklistCommit getCommitInfo() throws StorageException {
		// The single key means each staged commit holds exactly one FindingBlacklistCommit.
		return delegate.getValue(COMMIT_INFO_KEY);
	}

	/** Writes the commit info at the write timestamp of the history option the index was opened with. */
	public void setCommitInfo(FindingBlacklistCommit commitInfo) throws StorageException {
		// Writing again at the same timestamp replaces the earlier commit info, since the key is
		// always the same.
		delegate.setValue(COMMIT_INFO_KEY, commitInfo);
	}
}
