package org.conqat.lib.commons.filesystem;

import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts Ant-style path patterns to regular expressions. In a pattern, {@code ?} matches one character and
 * {@code *} any number of characters within one path segment, {@code **} any number of characters across segments,
 * {@code **}{@code /} any number of leading directories (including none), and a trailing {@code /} or {@code /**}
 * the directory and everything below it.
 */
public class AntPatternUtils {

	private AntPatternUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Converts the Ant pattern to a pattern that must match whole (uniform) paths. */
	public static Pattern convertPattern(String antPattern, boolean caseInsensitive) {
		String pattern = antPattern.replace('\\', '/');
		// A trailing slash stands for the directory and all below it, e.g. "lib/" matches "lib"
		// and "lib/a/b".
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
				regex.append("(?:/.*)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (c == '*') {
				regex.append("[^/]*");
				i++;
			} else if (c == '?') {
				regex.append("[^/]");
				i++;
			} else if (Character.isLetterOrDigit(c)) {
				regex.append(c);
				i++;
			} else {
				// a backslash before a non-letter always stands for the character itself
				regex.append('\\').append(c);
				i++;
			}
		}
		int flags = 0;
		// UNICODE_CASE extends case folding beyond ASCII letters.
		if (caseInsensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}
}
