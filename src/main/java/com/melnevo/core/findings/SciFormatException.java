package com.melnevo.core.findings;

/** Thrown for an SAP Code Inspector check id that does not have the form of {@link SciCheckId}. */
public class SciFormatException extends Exception {

	/**
	 * Exceptions are Serializable. A fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SciFormatException(String message) {
		super(message);
	}
}
