package com.melnevo.core.analysis.configuration;

/** Signals an invalid project configuration, e.g. an option value that cannot be parsed. */
public class ProjectConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		// Takes the cause's message as its own, so the message alone says what failed.
		super(cause.getMessage(), cause);
	}
}
