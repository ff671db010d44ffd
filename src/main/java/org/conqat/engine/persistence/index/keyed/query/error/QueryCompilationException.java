package org.conqat.engine.persistence.index.keyed.query.error;

/** Thrown when a parsed query cannot be compiled against the queried entities. */
public class QueryCompilationException extends Exception {

	/**
	 * Fixed serial version, as the class adds no serialized fields.
	 */
	private static final long serialVersionUID = 1L;
}
