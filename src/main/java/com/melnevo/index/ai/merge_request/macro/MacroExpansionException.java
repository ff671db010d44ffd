package com.melnevo.index.ai.merge_request.macro;

/** Thrown when a macro of an AI review prompt cannot be expanded; the message says why, for the user. */
public class MacroExpansionException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MacroExpansionException(String message) {
		super(message);
	}
}
