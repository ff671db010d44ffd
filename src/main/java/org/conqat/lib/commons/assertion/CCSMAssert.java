package org.conqat.lib.commons.assertion;

import java.util.Collection;
import java.util.function.Supplier;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Checks of internal invariants. A failed check throws an {@link AssertionError}, independent of whether Java
 * assertions are enabled, so a broken invariant never goes unnoticed.
 */
public final class CCSMAssert {

	private CCSMAssert() {
		// Rejects instantiation, even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Always fails with the given message. Declared generic so callers can {@code return} it. */
	public static <T> T fail(String message) {
		// AssertionError is an Error, so handlers that catch Exception do not swallow a failed
		// check.
		throw new AssertionError(message);
	}

	/** Fails with the given message if the condition is false. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			// The return value is unused, because fail always throws.
			fail(message);
		}
	}

	/** Fails with the supplied message if the condition is false; the message is built only on failure. */
	public static void isTrue(boolean condition, Supplier<String> message) {
		if (!condition) {
			// The supplier is called only on failure, so a costly message costs nothing while the
			// check passes.
			fail(message.get());
		}
	}

	/** Fails with the given message if the condition is true. */
	public static void isFalse(boolean condition, String message) {
		isTrue(!condition, message);
	}

	/** Fails with the supplied message if the condition is true; the message is built only on failure. */
	public static void isFalse(boolean condition, Supplier<String> message) {
		isTrue(!condition, message);
	}

	/** Fails if the given object is {@code null}. */
	public static void isNotNull(Object object) {
		isNotNull(object, "Object must not be null");
	}

	/** Fails with the given message if the given object is {@code null}. */
	public static void isNotNull(Object object, String message) {
		isTrue(object != null, message);
	}

	/** Fails with the supplied message if the given object is {@code null}. */
	public static void isNotNull(Object object, Supplier<String> message) {
		isTrue(object != null, message);
	}

	/** Fails with the given message if the string is {@code null} or empty. */
	public static void isNotEmpty(String string, String message) {
		isTrue(string != null && !string.isEmpty(), message);
	}

	/** Fails with the given message if the collection is {@code null} or empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		isTrue(collection != null && !collection.isEmpty(), message);
	}

	/** Returns the given object cast to the given type; fails if it is {@code null} or of another type. */
	public static <T> T checkedCast(Object object, Class<T> type) {
		// isInstance is false for null, so a null object fails as well, reported as "null".
		isTrue(type.isInstance(object),
				() -> "Expected an instance of " + type.getName() + " but got " + (object == null ? "null"
						: object.getClass().getName()));
		// The cast cannot fail here after the check above.
		return type.cast(object);
	}
}
