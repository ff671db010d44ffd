package eu.galriro.check.framework.matcher;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Decides whether a single token matches. Token types and token classes are matchers themselves, and matchers can
 * be combined with {@link #and(ITokenMatcher)}, {@link #or(ITokenMatcher)} and {@link #except(ITokenMatcher)}.
 */
@FunctionalInterface
public interface ITokenMatcher {

	/** Returns whether the given token matches. */
	boolean matches(IToken token);

	/** Returns a matcher that matches tokens matched by both this and the other matcher. */
	default ITokenMatcher and(ITokenMatcher other) {
		// This matcher is tested first, and the other one only if it matches.
		return token -> matches(token) && other.matches(token);
	}

	/** Returns a matcher that matches tokens matched by this or the other matcher. */
	default ITokenMatcher or(ITokenMatcher other) {
		return token -> matches(token) || other.matches(token);
	}

	/** Returns a matcher that matches tokens matched by this matcher but not by the other one. */
	default ITokenMatcher except(ITokenMatcher other) {
		return token -> matches(token) && !other.matches(token);
	}

	/** Returns a matcher for tokens of any of the given types. */
	static ITokenMatcher anyOfType(ETokenType... types) {
		// EnumSet.of needs at least one element, so the set is built empty and filled. With no
		// types given, the matcher matches nothing.
		EnumSet<ETokenType> typeSet = EnumSet.noneOf(ETokenType.class);
		typeSet.addAll(List.of(types));
		return token -> typeSet.contains(token.getType());
	}

	/** Returns a matcher for tokens whose text equals (case-sensitively) one of the given texts. */
	static ITokenMatcher hasText(String... texts) {
		// With no texts given, nothing matches. A null text makes List.of throw here, not later at
		// match time.
		List<String> textList = List.of(texts);
		return token -> textList.contains(token.getText());
	}

	/** Returns a matcher for tokens whose whole text matches the given regular expression. */
	static ITokenMatcher matchesRegex(String regex) {
		// The pattern is compiled once, when the matcher is created, so an invalid regex fails
		// here. matches() needs the whole text to match: "a+" matches "aa" but not "ab".
		Pattern pattern = Pattern.compile(regex);
		return token -> pattern.matcher(token.getText()).matches();
	}
}
