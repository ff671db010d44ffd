package com.melnevo.index.precommit;

import java.util.concurrent.locks.Lock;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.distribution.ILockProvider;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.lang.SilentAutoClosable;

/**
 * The staging commits of pre-commit uploads ({@link PreCommitUploadCommit}). The index is historised: each upload is
 * written at its own commit on its pre-commit branch, so that opened at a commit it holds the staging commit written
 * there (or the newest one before it). Uploads are user input, so a rollback of the analysis keeps them.
 */
@Index(name = PreCommitUploadStagingIndex.NAME, options = EStorageOption.NO_ROLLBACK,
		valueClasses = PreCommitUploadCommit.class)
public class PreCommitUploadStagingIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "pre-commit-staging";

	/** The key of the staging commit. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	private final ValueIndex<PreCommitUploadCommit> commitInfo;

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		commitInfo = ValueIndex.forSerializable(store);
	}

	/**
	 * Locks the staging commits of the project until the returned closable is closed, so that concurrent uploads
	 * cannot build on the same newest staging commit. The lock is reentrant.
	 */
	public static SilentAutoClosable obtainLock(ILockProvider lockProvider, PublicProjectId projectId) {
		// The lock name includes the project id, so uploads to different projects never block each
		// other.
		Lock lock = lockProvider.obtainLock(NAME + "/" + projectId);
		// The lock is taken before the closable is returned, so closing it always releases a held
		// lock. Use it in try-with-resources so the lock is released on failure too.
		lock.lock();
		return lock::unlock;
	}

	/** Returns the staging commit at the commit the index is opened at, {@code null} if there is none. */
	public PreCommitUploadCommit getCommitInfo() throws StorageException {
		// There is a single fixed key, so the index holds one staging commit per commit. Older
		// ones are reached by opening the index at an earlier commit.
		return commitInfo.getValue(COMMIT_INFO_KEY);
	}

	/** Stores the staging commit at the commit the index is opened at. */
	public void setCommitInfo(PreCommitUploadCommit commit) throws StorageException {
		commitInfo.setValue(COMMIT_INFO_KEY, commit);
	}
}
