package org.conqat.lib.commons.system;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Information about the system the JVM runs on. */
public class SystemUtils {

	/**
	 * Throws even when reached through reflection, so the class can never have an instance.
	 */
	private SystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the message for an {@link UnsatisfiedLinkError} raised while loading the native library of the named
	 * component, telling which platform the library is needed for and where the JVM looked for it.
	 */
	public static String getUnsatisfiedLinkageErrorMessage(String componentName) {
		// Not every JVM sets sun.arch.data.model, so the message shows "?" instead of "null". The
		// library path shows where the JVM searched, next to the platform it needed the library
		// for.
		return "The native library of " + componentName + " could not be loaded for "
				+ System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ", "
				+ System.getProperty("sun.arch.data.model", "?") + "-bit Java). Ensure that " + componentName
				+ " is installed for this platform and that its library is on the library path: "
				+ System.getProperty("java.library.path");
	}
}
