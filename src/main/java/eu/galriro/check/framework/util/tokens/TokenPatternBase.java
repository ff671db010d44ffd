package eu.galriro.check.framework.util.tokens;

/**
 * Base class of the elements of a {@link TokenPattern}. An element matches at the current position of a
 * {@link TokenStream}, consuming the tokens it matches. Subclasses implement {@link #matchesLocally(TokenStream)};
 * the stream position is reset by the engine if they do not match.
 */
public abstract class TokenPatternBase {

	/**
	 * Matches this element at the current position of the stream and advances the stream past the matched tokens.
	 * Returns the match (with the groups captured inside this element) or <code>null</code> if the element does not
	 * match here.
	 */
	protected abstract TokenPatternMatch matchesLocally(TokenStream stream);

	/** Creates the (group-less) match result for a successful local match on the given stream. */
	protected TokenPatternMatch createMatch(TokenStream stream) {
		// The stream is not read here. Each call returns a new, empty match, so results never
		// share captures.
		return new TokenPatternMatch();
	}

	/**
	 * Matches this element at the current position of the stream. If it does not match, the stream is reset to
	 * where it was and <code>null</code> is returned.
	 */
	TokenPatternMatch match(TokenStream stream) {
		int start = stream.getPosition();
		TokenPatternMatch match = matchesLocally(stream);
		if (match == null) {
			// Resetting here lets matchesLocally consume tokens and then fail, because callers
			// always get the stream back at its start position when the result is null.
			stream.setPosition(start);
		}
		return match;
	}
}
