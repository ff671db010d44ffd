package com.melnevo.index.merge_request;

/** Why a merge request update trigger was scheduled, as the scheduling reason of its job. */
public enum EMergeRequestUpdateTriggerSchedulingReason {

	/** A user forced a new vote. */
	FORCE_VOTE("Forced vote on merge request %d");

	private final String pattern;

	EMergeRequestUpdateTriggerSchedulingReason(String pattern) {
		this.pattern = pattern;
	}

	/** Returns the reason for the merge request with the id. */
	public String format(long mergeRequestId) {
		// Example: id 42 gives "Forced vote on merge request 42".
		return pattern.formatted(mergeRequestId);
	}
}
