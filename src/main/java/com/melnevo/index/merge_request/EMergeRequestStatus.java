package com.melnevo.index.merge_request;

/** The state of a merge request on its platform. */
public enum EMergeRequestStatus {

	/** Open for review. */
	OPEN,

	/** Merged into its target branch. */
	MERGED,

	/** Closed without merging. */
	CLOSED
}
