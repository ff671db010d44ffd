package org.conqat.lib.commons.lang;

import java.util.function.Supplier;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Static helpers for objects. */
public final class ObjectUtils {

	private ObjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the value if it is not {@code null}, else throws the exception from the supplier. */
	public static <T, X extends Throwable> T requireNonNullElseThrow(T value, Supplier<? extends X> exceptionSupplier)
			throws X {
		if (value == null) {
			// The supplier runs only when the value is null; X may be a checked exception, which
			// callers then declare precisely.
			throw exceptionSupplier.get();
		}
		return value;
	}
}
