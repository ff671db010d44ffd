package com.melnevo.core.committree;

import java.util.List;

/** The nodes of a commit tree that one scheduling pass handed to analysis, in the order they were found. */
public class CommitSchedulingResult {

	/** The scheduled nodes. */
	private final List<ICommitTreeNode> scheduledNodes;

	/** Constructor. */
	public CommitSchedulingResult(List<ICommitTreeNode> scheduledNodes) {
		this.scheduledNodes = List.copyOf(scheduledNodes);
	}

	/** Returns the scheduled nodes. */
	public List<ICommitTreeNode> getScheduledNodes() {
		return scheduledNodes;
	}
}
