package org.conqat.engine.index.shared;

/** Signals a failure while reading a repository (version control system, artifact store or upload store). */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RepositoryException(Throwable cause) {
		// The detail message is taken from the cause's toString.
		super(cause);
	}

	/** Constructor. */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
