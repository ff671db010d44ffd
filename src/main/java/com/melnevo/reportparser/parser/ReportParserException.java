package com.melnevo.reportparser.parser;

/** Thrown when a report of an external tool cannot be read. */
public class ReportParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		// Keeps the cause so that the underlying read or parse error stays in the stack trace.
		super(message, cause);
	}
}
