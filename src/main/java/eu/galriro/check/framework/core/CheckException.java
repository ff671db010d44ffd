package eu.galriro.check.framework.core;

/** Thrown when a check or extraction phase cannot be set up or cannot analyse a file. */
public class CheckException extends Exception {

	/**
	 * Exceptions are serializable; a fixed value keeps the serialized form stable while the fields
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
