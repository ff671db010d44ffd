package com.melnevo.index.repository.git.cross_repo_merge_requests;

import java.util.Map;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.function.FunctionWithException;

/**
 * The source branches of the cross-repository merge requests of a Git connector: merge requests into the connector's
 * repository from a branch of another repository (e.g. a fork), with the head commits of these branches. The merge
 * request triggers keep them; the connector reads the commits of those fetched into its repository into its commit
 * graph. Each connector has its own store, named by {@link #createIndexName(String)}; it is read and written under
 * the lock of the store, see {@link #computeWithLock}.
 */
@Index(name = CrossRepositoryMergeRequestSourceBranchesIndex.NAME)
public class CrossRepositoryMergeRequestSourceBranchesIndex implements IProjectIndex {

	/** The name of the index and the prefix of the names of its stores. */
	public static final String NAME = "cross-repository-merge-request-source-branches";

	/** The store, whose lock guards every access. */
	private final IStore store;

	/** The head commits of the source branches by branch name. */
	private final ValueIndex<String> headCommitsByBranchName;

	/** Constructor. */
	public CrossRepositoryMergeRequestSourceBranchesIndex(IStore store) {
		this.store = store;
		// The values share the store whose monitor serves as the lock, so one lock covers every
		// value of the connector.
		headCommitsByBranchName = ValueIndex.forSerializable(store);
	}

	/** Returns the name of the store of the connector. */
	public static String createIndexName(String connectorIdentifier) {
		return NAME + "-" + connectorIdentifier;
	}

	/** Runs the computation with access to the index while holding the lock of its store, and returns its result. */
	public <T, E extends Exception> T computeWithLock(FunctionWithException<LockedAccess, T, E> computation)
			throws E {
		// The lock is the monitor of this store instance. It excludes only code in this JVM that
		// synchronizes on the same instance.
		synchronized (store) {
			// The access object is guarded only while the computation runs. If it is kept and used
			// after return, it reads without the lock.
			return computation.apply(new LockedAccess());
		}
	}

	/** Records the source branch of an open merge request with its head commit. */
	public void updateActive(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		synchronized (store) {
			// Entries are keyed by branch name alone, so a later update for the same name replaces
			// the stored head commit.
			headCommitsByBranchName.setValue(sourceBranch.branchName(), sourceBranch.headCommit());
		}
	}

	/** Forgets the source branch of a merge request that is no longer open. */
	public void storeInactive(CrossRepositoryMergeRequestSourceBranch sourceBranch) throws StorageException {
		synchronized (store) {
			// Removal goes by branch name only; the head commit of the argument is not compared.
			headCommitsByBranchName.removeValue(sourceBranch.branchName());
		}
	}

	/** Access to the index while its lock is held. */
	public final class LockedAccess {

		private LockedAccess() {
		}

		/** Returns the head commits of the source branches by branch name. */
		public Map<String, String> getSourceBranchHeads() throws StorageException {
			// The empty prefix matches every key, so this returns all source branches.
			return headCommitsByBranchName.getEntriesStartingWith("").toMap();
		}
	}
}
