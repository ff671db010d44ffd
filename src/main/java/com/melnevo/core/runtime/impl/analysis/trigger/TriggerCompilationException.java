package com.melnevo.core.runtime.impl.analysis.trigger;

import java.io.Serial;

/**
 * Thrown if the configuration of a trigger cannot be turned into a runnable {@link ITrigger}, e.g. because its class
 * is missing or is no trigger.
 */
public class TriggerCompilationException extends Exception {

	/**
	 * Exceptions are serializable; the fixed id keeps serialized instances readable.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TriggerCompilationException(String message) {
		super(message);
	}

	/** Constructor. */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
