package eu.galriro.check.framework.util.tokens;

import java.util.List;
import java.util.NoSuchElementException;

import eu.galriro.check.framework.scanner.IToken;

/**
 * A list of tokens with a current position, as seen by a {@link TokenPatternBase} while it matches. The position
 * only moves forward during a local match; the pattern engine resets it when an element does not match.
 */
public class TokenStream {

	/** The tokens of the stream. */
	private final List<IToken> tokens;

	/** Index of the current token. */
	private int position;

	/** Creates a stream over the tokens, positioned at the given index. */
	TokenStream(List<IToken> tokens, int position) {
		this.tokens = tokens;
		this.position = position;
	}

	/** Returns whether all tokens have been consumed. */
	public boolean isExhausted() {
		// Using >= means a position set past the end also counts as exhausted.
		return position >= tokens.size();
	}

	/** Returns the current token without consuming it. */
	public IToken peekCurrent() {
		if (isExhausted()) {
			// This throws instead of returning null, so elements must test isExhausted before
			// peeking or consuming.
			throw new NoSuchElementException("Token stream is exhausted");
		}
		return tokens.get(position);
	}

	/** Returns the current token and moves to the next one. */
	public IToken next() {
		IToken token = peekCurrent();
		// The position moves only after peekCurrent succeeded, so a failing next leaves the
		// position unchanged.
		position++;
		return token;
	}

	/** Returns all tokens of the stream. */
	List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the current token. */
	int getPosition() {
		return position;
	}

	/** Moves to the given index. */
	void setPosition(int position) {
		// No bounds check. Any index past the end simply makes the stream exhausted.
		this.position = position;
	}
}
