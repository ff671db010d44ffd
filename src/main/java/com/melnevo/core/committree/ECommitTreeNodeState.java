package com.melnevo.core.committree;

/** The state of a commit tree node. */
public enum ECommitTreeNodeState {

	/** A job for the node's commit has been scheduled (and is expected to be in the job queue). */
	SCHEDULED
}
