package org.conqat.engine.persistence.index.keyed.query.error;

/** Thrown when a query cannot be parsed. */
public class QueryParsingException extends Exception {

	/**
	 * Fixed serial version, as the class adds no serialized fields.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public QueryParsingException(String message) {
		super(message);
	}
}
