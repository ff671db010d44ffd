package com.melnevo.index.repository.committree;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.Collection;

import org.conqat.engine.persistence.store.StorageException;

/** Gives the nodes of a commit tree that have none their adjusted timestamps. */
public interface ICommitTreeNodeAdjuster {

	/**
	 * Sets the adjusted timestamps of the nodes that have none; the nodes come parents first. Fails with a rollback
	 * request if a node that is already analysed may no longer be.
	 */
	void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException, RepositoryNeedsRollbackException;
}
