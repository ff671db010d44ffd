package org.conqat.lib.commons.enums;

import java.util.EnumSet;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Lookup of enum constants by name that yields {@code null} instead of throwing for unknown names. */
public final class EnumUtils {

	private EnumUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the constant with exactly the given name, or {@code null} if there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> enumType, String name) {
		// A null name matches no constant, so null is returned rather than an exception being
		// thrown.
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant whose name equals the given one ignoring case, or {@code null} if there is none. */
	public static <E extends Enum<E>> E valueOfIgnoreCase(Class<E> enumType, String name) {
		// If two constants differ only by case, the first in declaration order wins.
		for (E constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constants with the given exact names; names without a constant are dropped. */
	public static <E extends Enum<E>> EnumSet<E> valuesOf(Class<E> enumType, Iterable<String> names) {
		// EnumSet collapses duplicate names and iterates in declaration order, not in input order.
		EnumSet<E> result = EnumSet.noneOf(enumType);
		for (String name : names) {
			E constant = valueOf(enumType, name);
			if (constant != null) {
				result.add(constant);
			}
		}
		return result;
	}
}
