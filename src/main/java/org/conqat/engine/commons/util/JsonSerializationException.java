package org.conqat.engine.commons.util;

import org.conqat.engine.core.core.ConQATException;

/** Thrown when a JSON text cannot be read into the requested type. */
public class JsonSerializationException extends ConQATException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(String message, Throwable cause) {
		// The cause is the Jackson exception or the null-check failure that stopped reading.
		super(message, cause);
	}
}
