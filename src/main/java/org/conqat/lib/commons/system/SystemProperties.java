package org.conqat.lib.commons.system;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Read access to JVM system properties ({@code -Dname=value}). */
public class SystemProperties {

	/**
	 * Throws even when reached through reflection, so the class can never have an instance.
	 */
	private SystemProperties() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the value of the given system property, or {@code null} if it is not set. */
	public static @Nullable String get(String name) {
		// Returns null when the property is not set. A null name throws NullPointerException and
		// an empty name throws IllegalArgumentException.
		return System.getProperty(name);
	}
}
