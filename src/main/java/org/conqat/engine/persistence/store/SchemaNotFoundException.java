package org.conqat.engine.persistence.store;

/** Thrown when the storage system of a project that does not exist is requested. */
public class SchemaNotFoundException extends StorageException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SchemaNotFoundException(String message) {
		// Callers that handle StorageException also catch this, as it is a subclass.
		super(message);
	}
}
