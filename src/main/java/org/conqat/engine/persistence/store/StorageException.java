package org.conqat.engine.persistence.store;

/** Checked exception signalling a failure to read or write persisted data. */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageException(String message) {
		super(message);
	}

	/** Constructor. */
	public StorageException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
