package com.melnevo.core.permissions.roles;

/** Permissions a user holds for a single project. */
public enum EProjectPermission {

	/** View the project and its data. */
	VIEW,

	/** Edit the project (configuration, uploads, jobs). */
	EDIT,

	/** Mark red findings as tolerated or false positive. */
	EXCLUDE_RED_FINDINGS,

	/** Mark yellow findings as tolerated or false positive. */
	EXCLUDE_YELLOW_FINDINGS,

	/** Upload external analysis results. */
	EXTERNAL_UPLOADS,

	/** Retrieve test suggestions. */
	RETRIEVE_TEST_SUGGESTIONS,

	/** Rank tests for test selection. */
	TEST_SELECTION_RANKING,

	/** Approve exclusions of software composition violations. */
	APPROVE_VIOLATION_EXCLUSION
}
