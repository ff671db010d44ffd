package org.conqat.engine.persistence.store;

import org.conqat.engine.core.core.ConQATException;

/**
 * Checked exception signalling a failure to read or write persisted data. It is a {@link ConQATException}, so callers
 * that report failed steps handle it with them.
 */
public class StorageException extends ConQATException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		// The cause's toString becomes the message, so the cause's class shows. A null cause gives
		// a null message.
		super(cause == null ? null : cause.toString(), cause);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
