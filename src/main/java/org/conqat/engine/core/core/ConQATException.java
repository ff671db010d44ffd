package org.conqat.engine.core.core;

/**
 * Checked exception signalling that an analysis or processing step failed in an expected way (invalid input,
 * configuration or tool result). Callers usually report its message to the user or log it.
 */
public class ConQATException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConQATException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConQATException(String message, Throwable cause) {
		// Keeps the cause so that the original failure shows in the stack trace.
		super(message, cause);
	}
}
