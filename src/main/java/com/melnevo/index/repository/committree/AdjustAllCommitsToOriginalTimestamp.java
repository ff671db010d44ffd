package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import java.util.Collection;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Keeps the original timestamps of the commits of repositories other than code repositories (e.g. uploads), whose
 * timestamps identify them; they are recorded like adjusted ones.
 */
public class AdjustAllCommitsToOriginalTimestamp implements ICommitTreeNodeAdjuster {

	/** The adjusted timestamps given so far. */
	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Constructor. */
	public AdjustAllCommitsToOriginalTimestamp(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(Collection<CommitTreeNode> nodes) throws StorageException {
		for (CommitTreeNode node : nodes) {
			// There is no check against timestamps already used on the branch, so equal original
			// timestamps stay equal.
			if (node.getAdjustedTimestamp().isEmpty()) {
				// Recorded in the index as well as on the node, so a later lookup by revision
				// finds it.
				timestampAdjustmentIndex.setAdjustedTimestamp(node.getRevision(), node.getOriginalTimestamp());
				node.setAdjustedTimestamp(node.getOriginalTimestamp());
			}
		}
	}
}
