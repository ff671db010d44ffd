package org.conqat.engine.core.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.string.RegexReplacement;

/**
 * Transforms strings (e.g. branch names or paths) by a sequence of regex replacements, each applied to the result of
 * the previous one. A transformation without replacements leaves strings unchanged.
 */
public class StringTransformation {

	/** The replacements in the order they are applied. */
	private final List<RegexReplacement> replacements;

	/** Creates the identity transformation. */
	public StringTransformation() {
		this(new ArrayList<>());
	}

	private StringTransformation(List<RegexReplacement> replacements) {
		this.replacements = replacements;
	}

	/**
	 * Creates a transformation from pairs of a regular expression and its replacement (which may refer to groups as
	 * {@code $1}). Fails if a regular expression is invalid.
	 */
	public static StringTransformation fromStringPairs(PairList<String, String> regexesAndReplacements)
			throws ConQATException {
		List<RegexReplacement> replacements = new ArrayList<>();
		// Kept in input order; each replacement sees the output of the previous one.
		for (int i = 0; i < regexesAndReplacements.size(); i++) {
			String regex = regexesAndReplacements.getFirst(i);
			try {
				replacements.add(new RegexReplacement(regex, regexesAndReplacements.getSecond(i)));
			} catch (PatternSyntaxException e) {
				// Turns the unchecked syntax error into the checked exception and names the bad
				// regex.
				throw new ConQATException("Invalid regular expression '" + regex + "': " + e.getDescription(), e);
			}
		}
		return new StringTransformation(replacements);
	}

	/**
	 * Applies all replacements to the string, replacing every non-empty match. Empty matches are skipped, so a
	 * pattern such as {@code .*} replaces the string once instead of adding its replacement again at the end.
	 */
	public String applyWithoutMatchingEmptyString(String string) {
		String result = string;
		for (RegexReplacement replacement : replacements) {
			Matcher matcher = replacement.getPattern().matcher(result);
			// A new builder per replacement, as the result is rebuilt each round.
			StringBuilder builder = new StringBuilder();
			while (matcher.find()) {
				// Empty matches are skipped, and the text around them is still copied by the next
				// append. Example: ".*" with "x" on "abc" matches "abc", then the empty string at
				// index 3; without this check the result would be "xx", with it "x".
				if (matcher.end() > matcher.start()) {
					matcher.appendReplacement(builder, replacement.getReplacement());
				}
			}
			// Copies the text after the last replaced match; without it that text would be lost.
			matcher.appendTail(builder);
			result = builder.toString();
		}
		return result;
	}
}
