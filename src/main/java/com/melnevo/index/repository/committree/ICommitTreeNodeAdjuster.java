package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;

import java.util.Collection;

import org.conqat.engine.persistence.store.StorageException;

/** Gives the nodes of a commit tree that have none their adjusted timestamps. */
public interface ICommitTreeNodeAdjuster {

	/** Sets the adjusted timestamps of the nodes that have none; the nodes come parents first. */
	void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException;
}
