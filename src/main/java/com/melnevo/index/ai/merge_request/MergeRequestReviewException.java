package com.melnevo.index.ai.merge_request;

/** Thrown when a merge request cannot be reviewed; the message says why, for the user. */
public class MergeRequestReviewException extends Exception {

	/**
	 * Exceptions are serializable, so the serial version is fixed.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MergeRequestReviewException(String message) {
		super(message);
	}
}
