package org.conqat.engine.commons.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers shared by the processing code. */
public final class CommonUtils {

	private CommonUtils() {
		// Throws, so that even reflective instantiation fails.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Compiles the given regular expression, reporting a syntax error as {@link ConQATException}. */
	public static Pattern compilePattern(String regex) throws ConQATException {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// The regex and the syntax description go into the message; the original exception is
			// kept as cause.
			throw new ConQATException("Invalid regular expression '" + regex + "': " + e.getDescription(), e);
		}
	}
}
