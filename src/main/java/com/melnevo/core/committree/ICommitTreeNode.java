package com.melnevo.core.committree;

import java.util.OptionalLong;

import org.conqat.engine.index.shared.CommitDescriptor;

/** A node of the commit tree of a repository connector: a commit of the repository as the analysis sees it. */
public interface ICommitTreeNode {

	/** Returns the state of the node. */
	ECommitTreeNodeState getState();

	/** Returns the timestamp under which the commit is analysed, empty if it has none yet. */
	OptionalLong getAdjustedTimestamp();

	/** Returns the name of the commit's branch. */
	String getBranchName();

	/** Returns the commit with its branch and adjusted timestamp. */
	CommitDescriptor getCommitDescriptorWithAdjustedTimestamp();
}
