package com.melnevo.core.committree;

/** The state of a node of a {@link CommitTree}. */
public enum ECommitTreeNodeState {

	/** Added to the tree, not yet handed to analysis. */
	NEW(false),

	/** Handed to analysis: a change persister job is scheduled for it. */
	SCHEDULED(false),

	/** Analysed; its changes are stored. */
	PROCESSED(true),

	/** Analysed; it changed no file that the project analyses. */
	EMPTY(true),

	/** Not analysed on its branch, e.g. because its branch shares it with the default branch. */
	SKIPPED(true);

	/** Whether analysis is done with a node in this state. */
	private final boolean done;

	/**
	 * The done flag decides whether children may be scheduled and whether the tree is exhausted.
	 * Scheduled nodes are not done.
	 */
	ECommitTreeNodeState(boolean done) {
		this.done = done;
	}

	/** Returns whether analysis is done with a node in this state. */
	public boolean isDone() {
		return done;
	}
}
