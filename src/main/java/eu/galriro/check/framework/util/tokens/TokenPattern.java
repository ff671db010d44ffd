package eu.galriro.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * A pattern over token lists, built as a sequence of elements by the builder methods (which add to this pattern and
 * return it). Elements may be given as {@link ETokenType}, token class or other {@link ITokenMatcher} (one token),
 * collections of those (any of them), {@link RegexPattern}, other {@link TokenPattern}s or any
 * {@link TokenPatternBase}. Several elements given to one builder call form one sub-sequence.
 * <p>
 * Matching is greedy and never backtracks into an element: repetitions take as many iterations as possible,
 * optional parts match whenever they can, alternatives take the first option that matches, and skips stop at the
 * first place where their target matches. {@link #group(int)} captures the tokens matched by the last added element;
 * the captures of nested patterns are part of the match as well.
 */
public class TokenPattern extends TokenPatternBase {

	/** A pattern that matches nowhere. */
	public static final TokenPattern NEVER_MATCHING_PATTERN = new TokenPattern().sequence((ITokenMatcher) token -> false);

	/** The elements of the sequence, in order. */
	private final List<Entry> entries = new ArrayList<>();

	/** Returns a new, empty pattern. */
	public static TokenPattern of() {
		return new TokenPattern();
	}

	/** Returns a new pattern that matches one token with exactly the given text. */
	public static TokenPattern text(String text) {
		return new TokenPattern().tokenText(text);
	}

	/** Adds the given elements, which must match one after the other. */
	public TokenPattern sequence(Object... elements) {
		return add(toElement(elements));
	}

	/** Adds an element that matches the first of the given alternatives that matches. */
	public TokenPattern alternative(Object... alternatives) {
		return add(alternativeOf(List.of(alternatives)));
	}

	/** Adds the sequence of the given elements as optional part. */
	public TokenPattern optional(Object... elements) {
		TokenPatternBase element = toElement(elements);
		// A failed optional part gives an empty match, so the enclosing sequence does not fail.
		return add(local(stream -> {
			TokenPatternMatch match = element.match(stream);
			if (match == null) {
				return new TokenPatternMatch();
			}
			return match;
		}));
	}

	/** Adds the sequence of the given elements, repeated as often as possible (possibly never). */
	public TokenPattern repeated(Object... elements) {
		return add(repetition(toElement(elements), 0));
	}

	/** Adds the sequence of the given elements, repeated as often as possible but at least once. */
	public TokenPattern repeatedAtLeastOnce(Object... elements) {
		return add(repetition(toElement(elements), 1));
	}

	/**
	 * Skips tokens up to the first place where the target matches and matches the target there. A following
	 * {@link #group(int)} captures only the tokens of the target.
	 */
	public TokenPattern skipTo(Object target) {
		TokenPatternBase element = toElement(target);
		// Two entries are added, the skip and then the target, so group() applies to the target
		// alone. The target is matched twice: once to find it and once to consume it.
		return add(skipBefore(element)).add(element);
	}

	/** Skips tokens up to (excluding) the first place where the target matches; fails if it matches nowhere. */
	public TokenPattern skipUntil(Object target) {
		return add(skipBefore(toElement(target)));
	}

	/**
	 * Skips a nested block from an opening token to its matching closing token (inclusive), counting nested
	 * openings. If the current token is not the opening token, this matches nothing if the block is optional and
	 * fails otherwise. An unclosed block fails.
	 */
	public TokenPattern skipNested(ETokenType open, ETokenType close, boolean optional) {
		return add(local(stream -> {
			if (stream.isExhausted() || stream.peekCurrent().getType() != open) {
				return optional ? new TokenPatternMatch() : null;
			}
			// The first token is the opening one, so depth becomes 1. "( a ( b ) ) c" is consumed
			// up to the second ")". Running out of tokens fails.
			int depth = 0;
			while (!stream.isExhausted()) {
				ETokenType type = stream.next().getType();
				if (type == open) {
					depth++;
				} else if (type == close && --depth == 0) {
					return new TokenPatternMatch();
				}
			}
			return null;
		}));
	}

	/** Adds a check (consuming nothing) that the given element does not match at the current position. */
	public TokenPattern notFollowedBy(Object element) {
		TokenPatternBase lookahead = toElement(element);
		return add(local(stream -> {
			int position = stream.getPosition();
			TokenPatternMatch match = lookahead.match(stream);
			// The position is restored whether or not the lookahead matched, so this never
			// consumes tokens.
			stream.setPosition(position);
			if (match == null) {
				return new TokenPatternMatch();
			}
			return null;
		}));
	}

	/** Adds a check (consuming nothing) that the token before the current position does not match. */
	public TokenPattern notPrecededBy(ITokenMatcher matcher) {
		return add(local(stream -> {
			int position = stream.getPosition();
			// The token before the position in the whole list is checked, even if it lies before
			// where the match started. At position 0 there is none, so the check passes.
			if (position > 0 && matcher.matches(stream.getTokens().get(position - 1))) {
				return null;
			}
			return new TokenPatternMatch();
		}));
	}

	/** Adds a check that the current position is the start of the token list. */
	public TokenPattern beginningOfStream() {
		// Position 0 of the list, not of the search start, so with the find methods this only
		// matches at the first position.
		return add(local(stream -> stream.getPosition() == 0 ? new TokenPatternMatch() : null));
	}

	/** Adds a check that all tokens of the list have been matched. */
	public TokenPattern endOfStream() {
		return add(local(stream -> stream.isExhausted() ? new TokenPatternMatch() : null));
	}

	/** Adds a {@link RegexPattern} for one token whose text contains a match of the expression. */
	public TokenPattern regex(String regex) {
		return add(new RegexPattern(regex));
	}

	/** Adds one token with exactly the given text. */
	public TokenPattern tokenText(String text) {
		return sequence(ITokenMatcher.hasText(text));
	}

	/** Adds one token of the given type with exactly the given text. */
	public TokenPattern tokenTypeAndText(ETokenType type, String text) {
		return sequence(type.and(ITokenMatcher.hasText(text)));
	}

	/** Makes the last added element capture the tokens it matches in the group with the given index. */
	public TokenPattern group(int groupIndex) {
		if (entries.isEmpty()) {
			throw new IllegalStateException("A group needs a preceding pattern element");
		}
		// group() applies to the most recently added entry. A second call on the same entry
		// replaces the index.
		entries.getLast().groupIndex = groupIndex;
		return this;
	}

	/** Returns the match of this pattern at the start of the tokens, or <code>null</code>. */
	public TokenPatternMatch matchAtStartOf(List<IToken> tokens) {
		return match(new TokenStream(tokens, 0));
	}

	/** Returns the match of this pattern if it matches all of the tokens, or <code>null</code>. */
	public TokenPatternMatch matchFully(List<IToken> tokens) {
		TokenStream stream = new TokenStream(tokens, 0);
		TokenPatternMatch match = match(stream);
		// A match at the start may end early. Only an exhausted stream makes it a full match.
		if (match == null || !stream.isExhausted()) {
			return null;
		}
		return match;
	}

	/** Returns the match at the first position where this pattern matches, or <code>null</code>. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		TokenStream stream = new TokenStream(tokens, 0);
		// The position after the last token is tried too, so patterns that match nothing, such as
		// endOfStream(), can match there and on an empty list.
		for (int start = 0; start <= tokens.size(); start++) {
			stream.setPosition(start);
			TokenPatternMatch match = match(stream);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Returns whether this pattern matches at some position of the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the matches at every position where this pattern matches; these may overlap. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		return findMatches(tokens, false);
	}

	/** Returns the matches from left to right, each search continuing after the end of the previous match. */
	public List<TokenPatternMatch> findNonOverlappingMatches(List<IToken> tokens) {
		return findMatches(tokens, true);
	}

	/** Collects matches at all start positions, optionally skipping positions inside earlier matches. */
	private List<TokenPatternMatch> findMatches(List<IToken> tokens, boolean skipMatchedTokens) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		TokenStream stream = new TokenStream(tokens, 0);
		int start = 0;
		while (start <= tokens.size()) {
			stream.setPosition(start);
			TokenPatternMatch match = match(stream);
			if (match != null) {
				matches.add(match);
				if (skipMatchedTokens) {
					// The next search starts at the match end: a match ending at position 5
					// continues at 5. Math.max keeps an empty match from repeating at the same
					// start.
					start = Math.max(start, stream.getPosition() - 1);
				}
			}
			start++;
		}
		return matches;
	}

	/** Matches the elements one after the other. */
	@Override
	protected TokenPatternMatch matchesLocally(TokenStream stream) {
		TokenPatternMatch result = createMatch(stream);
		for (Entry entry : entries) {
			// The capture spans every token consumed by the element, including tokens it only
			// skipped. An element that consumes nothing captures an empty group.
			int start = stream.getPosition();
			TokenPatternMatch match = entry.element.match(stream);
			if (match == null) {
				return null;
			}
			// Matches of nested elements, including their groups, are merged into the result.
			result.addAll(match);
			if (entry.groupIndex >= 0) {
				result.addGroupElement(entry.groupIndex, new MatchGroupElement(stream.getTokens(), start, stream.getPosition()));
			}
		}
		return result;
	}

	/** Appends an element to the sequence. */
	private TokenPattern add(TokenPatternBase element) {
		entries.add(new Entry(element));
		return this;
	}

	/** Converts builder arguments into one element: a single element or the sequence of several. */
	private static TokenPatternBase toElement(Object... objects) {
		if (objects.length == 1) {
			// A single pattern argument is used as the same instance, not a copy. Builder calls
			// made on it later also change this pattern.
			return toSingleElement(objects[0]);
		}
		TokenPattern sequence = new TokenPattern();
		for (Object object : objects) {
			sequence.add(toSingleElement(object));
		}
		return sequence;
	}

	/** Converts one builder argument into an element. */
	private static TokenPatternBase toSingleElement(Object object) {
		if (object instanceof TokenPatternBase element) {
			return element;
		}
		if (object instanceof ITokenMatcher matcher) {
			return local(stream -> {
				if (stream.isExhausted() || !matcher.matches(stream.next())) {
					return null;
				}
				return new TokenPatternMatch();
			});
		}
		if (object instanceof Collection<?> collection) {
			return alternativeOf(collection);
		}
		// Plain strings are rejected here. Exact text needs tokenText(String) or text(String).
		throw new IllegalArgumentException("Unsupported token pattern element: " + object);
	}

	/** Returns an element that matches the first of the given alternatives that matches. */
	private static TokenPatternBase alternativeOf(Collection<?> alternatives) {
		// Options are converted once when the pattern is built. Nested collections become nested
		// alternatives.
		List<TokenPatternBase> options = alternatives.stream().map(TokenPattern::toSingleElement).toList();
		return local(stream -> {
			for (TokenPatternBase option : options) {
				TokenPatternMatch match = option.match(stream);
				// The first option that matches wins, and later ones are not tried. With options
				// "a" and "a b", the second never matches.
				if (match != null) {
					return match;
				}
			}
			return null;
		});
	}

	/** Returns an element that matches the given one as often as possible, but at least the given number of times. */
	private static TokenPatternBase repetition(TokenPatternBase element, int minimum) {
		return local(stream -> {
			TokenPatternMatch result = new TokenPatternMatch();
			int count = 0;
			while (true) {
				int start = stream.getPosition();
				TokenPatternMatch match = element.match(stream);
				if (match == null) {
					break;
				}
				result.addAll(match);
				// An iteration that consumes nothing still counts, so repeatedAtLeastOnce of an
				// optional part can succeed on no tokens.
				count++;
				if (stream.getPosition() == start) {
					// An iteration that consumes nothing would repeat forever
					break;
				}
			}
			if (count < minimum) {
				return null;
			}
			return result;
		});
	}

	/** Returns an element that advances to the first position where the target matches. */
	private static TokenPatternBase skipBefore(TokenPatternBase target) {
		return local(stream -> {
			// Every position up to and including the end is tried. The element fails if the target
			// matches nowhere.
			for (int position = stream.getPosition(); position <= stream.getTokens().size(); position++) {
				stream.setPosition(position);
				if (target.match(stream) != null) {
					stream.setPosition(position);
					return new TokenPatternMatch();
				}
			}
			return null;
		});
	}

	/** Wraps a function as pattern element. */
	private static TokenPatternBase local(Function<TokenStream, TokenPatternMatch> matcher) {
		return new TokenPatternBase() {
			@Override
			protected TokenPatternMatch matchesLocally(TokenStream stream) {
				return matcher.apply(stream);
			}
		};
	}

	/** An element of the sequence with the group it captures (negative for none). */
	private static class Entry {

		/** The element. */
		private final TokenPatternBase element;

		/** The index of the group the element captures, or -1. */
		private int groupIndex = -1;

		/** Constructor. */
		private Entry(TokenPatternBase element) {
			this.element = element;
		}
	}
}
