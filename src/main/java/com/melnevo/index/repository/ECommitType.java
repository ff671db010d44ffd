package com.melnevo.index.repository;

/** What a commit of the repository log is. */
public enum ECommitType {

	/** A commit of a version control repository. */
	CODE_COMMIT,

	/** An upload of external analysis results. */
	EXTERNAL_UPLOAD
}
