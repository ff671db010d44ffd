package org.conqat.lib.commons.regex;

import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Frequently used precompiled regular expressions. */
public final class Patterns {

	/** Matches a single word character (letter, digit or underscore, in any script); use with {@code find()}. */
	public static final Pattern SINGLE_WORD_CHARACTER = Pattern.compile("\\w", Pattern.UNICODE_CHARACTER_CLASS);

	/**
	 * Throwing keeps even reflective callers from creating instances of this constant holder.
	 */
	private Patterns() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
