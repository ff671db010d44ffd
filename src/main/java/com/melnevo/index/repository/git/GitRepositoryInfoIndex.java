package com.melnevo.index.repository.git;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * What the analysis of one Git connector keeps beside its commit tree: the branch with which each commit is labeled
 * and whether a debug dump is requested for the next commit tree expansion. Each connector has its own store, named
 * by {@link #createIndexName(String)}; the connector's change retriever writes it.
 */
@Index(name = GitRepositoryInfoIndex.NAME)
public class GitRepositoryInfoIndex implements IProjectIndex {

	/** The name of the index and the prefix of the names of its stores. */
	public static final String NAME = "git-repository-info";

	/** The key of the branch names by commit name. */
	private static final String BRANCH_NAMES_KEY = "branch-names-by-commit-name";

	/** The key of the flag that a debug dump is requested. */
	private static final String DEBUG_DUMP_REQUESTED_KEY = "debug-dump-requested";

	/** The values. */
	private final ValueIndex<Serializable> delegate;

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		// Both values live in one store under fixed keys, so each must be Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the name of the store of the connector. */
	public static String createIndexName(String connectorIdentifier) {
		return NAME + "-" + connectorIdentifier;
	}

	/** Returns the branch (as the repository names it) with which each commit is labeled, by commit name. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		// The value is the TreeMap written by setBranchNamesByCommitName. When nothing was stored,
		// an empty immutable map is returned.
		Map<String, String> branchNames = (Map<String, String>) delegate.getValue(BRANCH_NAMES_KEY);
		return branchNames == null ? Map.of() : branchNames;
	}

	/** Stores the branch with which each commit is labeled, by commit name (kept in the order of commit names). */
	public void setBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		// Copying into a TreeMap stores a serializable map sorted by commit name, whatever map the
		// caller passes. A null commit name throws a NullPointerException.
		delegate.setValue(BRANCH_NAMES_KEY, new TreeMap<>(branchNamesByCommitName));
	}

	/** Returns whether a debug dump is requested for the next commit tree expansion. */
	public boolean isDebugDumpRequested() throws StorageException {
		// A missing value counts as not requested.
		return Boolean.TRUE.equals(delegate.getValue(DEBUG_DUMP_REQUESTED_KEY));
	}

	/** Requests a debug dump for the next commit tree expansion, or withdraws the request. */
	public void setDebugDumpRequested(boolean requested) throws StorageException {
		delegate.setValue(DEBUG_DUMP_REQUESTED_KEY, requested);
	}
}
