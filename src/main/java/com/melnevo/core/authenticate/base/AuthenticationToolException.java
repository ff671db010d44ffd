package com.melnevo.core.authenticate.base;

/** Thrown when an authentication tool (e.g. an SSO provider) is not configured as a login needs it. */
public class AuthenticationToolException extends Exception {

	/**
	 * Exceptions are serializable, and a fixed id keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolException(String message) {
		super(message);
	}
}
