package com.melnevo.index.repository.history;

/** Why the changes of a commit are processed for a commit of the branch being analysed. */
public enum EChangeEntryOrigin {

	/** The commit is the external upload being analysed. */
	EXTERNAL_UPLOAD,

	/** The commit lies on the branch that the analysed branch forked from, before the fork. */
	BRANCH_ORIGIN,

	/** The commit is merged into the analysed commit. */
	MERGE
}
