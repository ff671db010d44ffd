package org.conqat.lib.commons.utils;

/**
 * Thrown by the private constructor of a static utility class, which must never be instantiated.
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		// Unchecked, so private constructors can throw it without a throws clause.
		super("Utility classes must not be instantiated.");
	}
}
