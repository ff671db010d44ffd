package com.melnevo.index.findings.golangcilint;

/** Thrown when golangci-lint cannot be run. */
public class GoLangCILintException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GoLangCILintException(String message, Throwable cause) {
		// The cause is null when the tool ran but reported failure.
		super(message, cause);
	}
}
