package org.conqat.engine.commons.util;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The Jackson serialization views of the program. A property annotated with a view is written only when that view
 * (or a subview) is active; properties without a view are always written.
 */
public final class SerializationViews {

	/**
	 * Only holds view marker classes; never instantiated.
	 */
	private SerializationViews() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The view used when nothing else is requested, e.g. for REST API responses. */
	public static class DefaultView {
		// marker class
	}
}
