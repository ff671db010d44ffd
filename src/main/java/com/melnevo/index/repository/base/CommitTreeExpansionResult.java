package com.melnevo.index.repository.base;

import com.melnevo.core.committree.ICommitTreeNode;

import java.util.Set;

/** What a repository connection added to a commit tree when it read the repository. */
public class CommitTreeExpansionResult {

	/** The added nodes. */
	public final Set<ICommitTreeNode> addedNodes;

	/** Constructor. */
	public CommitTreeExpansionResult(Set<ICommitTreeNode> addedNodes) {
		// The set is copied into an immutable set, so later changes to the caller's set do not
		// show here. A null set or a null node throws NullPointerException.
		this.addedNodes = Set.copyOf(addedNodes);
	}
}
