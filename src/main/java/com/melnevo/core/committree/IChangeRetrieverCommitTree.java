package com.melnevo.core.committree;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.persistence.store.StorageException;

/** The operations on a commit tree with which a change retriever adds the revisions it finds and schedules them. */
public interface IChangeRetrieverCommitTree {

	/** Returns the nodes for adjusting their timestamps. */
	Collection<CommitTreeNode> getAllRawNodes();

	/** Returns the nodes in the order they were added. */
	Collection<ICommitTreeNode> getAllNodes();

	/** Returns the node of the revision, or {@code null} if the tree has none. */
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

	/** Returns whether the tree has a node of the revision. */
	default boolean nodeExists(CommitTreeRevision revision) {
		// This relies on getNodeByRevision returning null for a missing node instead of throwing.
		// The key includes the branch, so a revision present only on another branch yields false.
		return getNodeByRevision(revision) != null;
	}

	/** Returns the revision of the node of the branch that was added last, if the branch has any. */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/**
	 * Adds a node for the revision with the parents, which must be in the tree; fails with an {@link AssertionError}
	 * if the revision is in the tree or a parent is not.
	 */
	ICommitTreeNode addNode(CommitTreeRevision revision, long originalTimestamp, List<CommitTreeRevision> parents);

	/** Schedules the new nodes whose parents are done, see {@link CommitTree#extractAndUpdateSchedulableCommits()}. */
	CommitSchedulingResult extractAndUpdateSchedulableCommits();

	/** Stores the tree in its index. */
	void persist() throws StorageException;
}
