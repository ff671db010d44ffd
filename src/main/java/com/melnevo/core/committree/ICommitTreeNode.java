package com.melnevo.core.committree;

import java.util.List;
import java.util.OptionalLong;

import org.conqat.engine.index.shared.CommitDescriptor;

/** A read-only view of a node of a {@link CommitTree}. */
public interface ICommitTreeNode {

	/** Returns the revision and branch of the node. */
	CommitTreeRevision getRevision();

	/** Returns the branch of the node. */
	default String getBranchName() {
		// The branch is always the one held by the revision, not stored separately.
		return getRevision().getBranchName();
	}

	/** Returns the timestamp of the revision as the repository gives it. */
	long getOriginalTimestamp();

	/**
	 * Returns the timestamp under which the node is analysed: unique and increasing along its branch. Empty until the
	 * timestamps of the tree are adjusted.
	 */
	OptionalLong getAdjustedTimestamp();

	/** Returns the state of the node. */
	ECommitTreeNodeState getState();

	/** Returns the parents of the node, the first parent first. */
	List<CommitTreeRevision> getParentRevisions();

	/** Returns the commit of the node with its adjusted timestamp; fails if it has none yet. */
	default CommitDescriptor getCommitDescriptorWithAdjustedTimestamp() {
		// This throws IllegalStateException for a node whose timestamps are not adjusted yet.
		// Scheduling only calls it for done parents.
		return new CommitDescriptor(getBranchName(), getAdjustedTimestamp().orElseThrow(
				() -> new IllegalStateException("The node " + getRevision() + " has no adjusted timestamp")));
	}

	/** Returns the commit of the node with its original timestamp. */
	default CommitDescriptor getCommitDescriptorWithOriginalTimestamp() {
		// This works in every state, since the original timestamp is always set.
		return new CommitDescriptor(getBranchName(), getOriginalTimestamp());
	}
}
