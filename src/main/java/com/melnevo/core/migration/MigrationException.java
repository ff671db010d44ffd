package com.melnevo.core.migration;

/** Thrown when a JSON file cannot be migrated to a newer version of its format. */
public class MigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigrationException(String message) {
		super(message);
	}

	/** Constructor for a failure caused by another exception. */
	public MigrationException(Throwable cause) {
		// The cause's message is read here, so a null cause throws.
		super(cause.getMessage(), cause);
	}
}
