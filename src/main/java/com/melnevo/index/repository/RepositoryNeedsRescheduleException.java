package com.melnevo.index.repository;

import org.conqat.engine.index.shared.RepositoryException;

/** Signals that a repository cannot be read right now (e.g. it is locked), so the step must run again later. */
public class RepositoryNeedsRescheduleException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryNeedsRescheduleException(String message, Throwable cause) {
		// As a RepositoryException it is caught wherever those are; the cause is kept.
		super(message, cause);
	}
}
