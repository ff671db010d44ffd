package org.conqat.engine.core.cancel;

/**
 * Thrown by a running job that cannot continue now but should be scheduled again later, e.g. because a resource it
 * needs is temporarily unavailable. The message says why.
 */
public class RescheduleRequestedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RescheduleRequestedException(String message) {
		// There is no cause constructor; the reason is carried by the message alone.
		super(message);
	}
}
