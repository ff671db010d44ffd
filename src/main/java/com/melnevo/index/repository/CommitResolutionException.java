package com.melnevo.index.repository;

/** Thrown if a commit that a commit refers to (e.g. its parent) cannot be found. */
public class CommitResolutionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CommitResolutionException(String message) {
		// Keeps only the message; no cause is attached to this checked exception.
		super(message);
	}
}
