package com.melnevo.service.framework.impl.provider;

/** Signals that a request parameter value cannot be converted to its type. */
public class InvalidValueException extends Exception {

	/**
	 * Exception is Serializable, and a fixed id keeps its serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidValueException(String message) {
		super(message);
	}

	/** Constructor. */
	public InvalidValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
