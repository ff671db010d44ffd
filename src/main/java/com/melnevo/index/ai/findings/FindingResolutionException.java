package com.melnevo.index.ai.findings;

/** Thrown when the answer of the AI engine holds no resolution of a finding. */
public class FindingResolutionException extends Exception {

	/**
	 * Exceptions are serializable, so the serial version is fixed.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public FindingResolutionException(String message) {
		super(message);
	}
}
