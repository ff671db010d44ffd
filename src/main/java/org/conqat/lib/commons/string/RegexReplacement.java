package org.conqat.lib.commons.string;

import java.util.regex.Pattern;

/**
 * A regular expression together with the replacement for its matches, in the syntax of
 * {@link java.util.regex.Matcher#replaceAll(String)} (so {@code $1} refers to a group).
 */
public class RegexReplacement {

	private final Pattern pattern;

	private final String replacement;

	/**
	 * Constructor.
	 *
	 * @throws java.util.regex.PatternSyntaxException
	 *             if the regex is invalid.
	 */
	public RegexReplacement(String regex, String replacement) {
		// Compiled once here, so an invalid regex fails on construction rather than on first use.
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** Returns the compiled pattern. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns the replacement for matches of the pattern. */
	public String getReplacement() {
		return replacement;
	}

	@Override
	public String toString() {
		// Shows the regex source and the replacement, e.g. a(b) -> $1.
		return pattern.pattern() + " -> " + replacement;
	}
}
