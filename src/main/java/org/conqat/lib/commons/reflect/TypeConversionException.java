package org.conqat.lib.commons.reflect;

/** Thrown when a value cannot be converted to the requested type. */
public class TypeConversionException extends Exception {

	/**
	 * Exceptions are serializable; a fixed UID keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;
}
