package eu.galriro.check.framework.util.tokens;

import java.util.regex.Pattern;

/**
 * Pattern element that matches one token whose text contains a match of a regular expression (use <code>^</code>
 * and <code>$</code> to require the whole text to match).
 */
public class RegexPattern extends TokenPatternBase {

	/** The expression searched in the token text. */
	private final Pattern pattern;

	/** Constructor. */
	public RegexPattern(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	/** {@inheritDoc} */
	@Override
	protected TokenPatternMatch matchesLocally(TokenStream stream) {
		// find, not matches, so "get" matches "getName". next() consumes the token, so the match
		// created afterwards covers it.
		if (stream.isExhausted() || !pattern.matcher(stream.next().getText()).find()) {
			return null;
		}
		return createMatch(stream);
	}
}
