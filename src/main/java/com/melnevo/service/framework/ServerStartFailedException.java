package com.melnevo.service.framework;

/** Signals that the service server could not be started. */
public class ServerStartFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(Throwable cause) {
		// A cause without a message produces text ending in "null".
		super("Could not start the server: " + cause.getMessage(), cause);
	}
}
