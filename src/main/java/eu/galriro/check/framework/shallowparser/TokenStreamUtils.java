package eu.galriro.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Helpers for searching token lists by token type. Ranges are given as start index (inclusive) and end index
 * (exclusive); index searches return -1 if nothing is found. Methods "with nesting" or "top level" count opening and
 * closing tokens (e.g. parentheses) and only consider tokens outside of them.
 */
public final class TokenStreamUtils {

	/** The usual opening brackets: parenthesis, brace and bracket. */
	public static final List<ETokenType> STANDARD_OPENING_TOKEN_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACE,
			ETokenType.LBRACK);

	/** The closing brackets matching {@link #STANDARD_OPENING_TOKEN_TYPES}. */
	public static final List<ETokenType> STANDARD_CLOSING_TOKEN_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACE,
			ETokenType.RBRACK);

	private TokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the language of the tokens, i.e. of the first one. The list must not be empty. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		// Throws NoSuchElementException for an empty list. Only the first token's language is
		// read.
		return tokens.getFirst().getLanguage();
	}

	/** Returns whether a token of the given type is contained. */
	public static boolean contains(List<IToken> tokens, ETokenType type) {
		return firstTokenMatching(tokens, type) != -1;
	}

	/** Returns whether a token of the given type is contained in the range. */
	public static boolean contains(List<IToken> tokens, int startIndex, int endIndex, ETokenType type) {
		return firstTokenMatching(tokens, startIndex, endIndex, type) != -1;
	}

	/** Returns whether tokens of all the given types are contained. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		// No types give true.
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether a token of one of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		// No types give false.
		return containsAny(tokens, Arrays.asList(types));
	}

	/** Returns whether a token of one of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, Collection<ETokenType> types) {
		return firstTokenMatching(tokens, token -> types.contains(token.getType())) != -1;
	}

	/** Returns whether the tokens contain consecutive tokens matched by the matchers in order. */
	public static boolean containsSequence(List<IToken> tokens, ITokenMatcher... matchers) {
		return containsSequence(tokens, 0, tokens.size(), matchers);
	}

	/** Returns whether the range contains consecutive tokens matched by the matchers in order. */
	public static boolean containsSequence(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... matchers) {
		return firstSequenceIndex(tokens, startIndex, endIndex, matchers) != -1;
	}

	/** Returns whether the first tokens are of the given types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Returns whether the first token is of the given type. */
	public static boolean startsWithToken(List<IToken> tokens, ETokenType type) {
		return !tokens.isEmpty() && tokens.getFirst().getType() == type;
	}

	/** Returns whether the last tokens are of the given types. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... types) {
		// With more types than tokens, the start is negative and the result is false.
		return hasTokenTypeSequence(tokens, tokens.size() - types.length, types);
	}

	/** Returns whether the types of the tokens are exactly the given ones. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		// The size must match as well as the types, so a longer list with this prefix gives false.
		return tokens.size() == types.length && startsWith(tokens, types);
	}

	/** Returns whether the tokens from the start index on are of the given types. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		return hasTokenTypeSequence(tokens, startIndex, List.of(types));
	}

	/** Returns whether the tokens from the start index on are of the given types. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int startIndex, List<ETokenType> types) {
		// Sequences that run past either end give false rather than throwing. No types give true
		// for any start up to the size.
		if (startIndex < 0 || startIndex + types.size() > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.size(); i++) {
			if (tokens.get(startIndex + i).getType() != types.get(i)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the index of the first token matched by the matcher. */
	public static int firstTokenMatching(List<IToken> tokens, ITokenMatcher matcher) {
		return firstTokenMatching(tokens, 0, tokens.size(), matcher);
	}

	/** Returns the index of the first token at or after the start index matched by the matcher. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, ITokenMatcher matcher) {
		return firstTokenMatching(tokens, startIndex, tokens.size(), matcher);
	}

	/** Returns the index of the first token in the range matched by the matcher. */
	public static int firstTokenMatching(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher matcher) {
		// The range is clamped to the list, so callers may pass out-of-range bounds.
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (matcher.matches(tokens.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the last token matched by the matcher. */
	public static int lastTokenMatching(List<IToken> tokens, ITokenMatcher matcher) {
		for (int i = tokens.size() - 1; i >= 0; i--) {
			if (matcher.matches(tokens.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token in the range that is matched by the matcher and not directly followed by a
	 * token of one of the given types.
	 */
	public static int firstTokenOfTypeNotFollowedBy(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher matcher, Collection<ETokenType> excludedFollowerTypes) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			// A match on the last token of the list counts as not followed. The follower is
			// checked even when it lies just past the end index.
			if (matcher.matches(tokens.get(i))
					&& (i + 1 >= tokens.size() || !excludedFollowerTypes.contains(tokens.get(i + 1).getType()))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token of the given type and text in the range. */
	public static int firstTokenOfTypeWithText(List<IToken> tokens, int startIndex, int endIndex,
			Set<ETokenType> types, String text) {
		return firstTokenMatching(tokens, startIndex, endIndex,
				token -> types.contains(token.getType()) && token.getText().equals(text));
	}

	/** Returns the first token of one of the given types with the given text, or null. */
	public static IToken getTokenByTypeAndText(List<IToken> tokens, String text, Set<ETokenType> types) {
		// Gives null rather than -1 when there is no such token.
		int index = firstTokenOfTypeWithText(tokens, 0, tokens.size(), types, text);
		if (index == -1) {
			return null;
		}
		return tokens.get(index);
	}

	/** Returns the index of the first token of the first occurrence of the type sequence at or after the start. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, ETokenType... types) {
		return firstSequenceIndex(tokens, startIndex, tokens.size(), types);
	}

	/** Returns the index of the first token of the first occurrence of the type sequence within the range. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int startIndex, int endIndex,
			ETokenType... types) {
		return firstSequenceIndex(tokens, startIndex, endIndex, types);
	}

	/** Returns the indices of the first tokens of all occurrences of the type sequence at or after the start. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int startIndex, ETokenType... types) {
		List<Integer> indices = new ArrayList<>();
		int index = firstSequenceIndex(tokens, startIndex, tokens.size(), types);
		while (index != -1) {
			indices.add(index);
			// The next search starts one after the previous match, so occurrences may overlap. For
			// example, the types A A in A A A give 0 and 1.
			index = firstSequenceIndex(tokens, index + 1, tokens.size(), types);
		}
		return indices;
	}

	/** Returns the start of the first sequence of tokens within the range matched by the matchers in order. */
	private static int firstSequenceIndex(List<IToken> tokens, int startIndex, int endIndex,
			ITokenMatcher... matchers) {
		int end = Math.min(endIndex, tokens.size());
		// A sequence must lie wholly inside the range. With no matchers, the clamped start matches
		// if it is not past the end.
		for (int i = Math.max(0, startIndex); i + matchers.length <= end; i++) {
			if (matchesAt(tokens, i, matchers)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the tokens from the index on are matched by the matchers. */
	private static boolean matchesAt(List<IToken> tokens, int index, ITokenMatcher... matchers) {
		for (int j = 0; j < matchers.length; j++) {
			// No bounds check here; the caller makes sure that index plus the number of matchers
			// does not exceed the size.
			if (!matchers[j].matches(tokens.get(index + j))) {
				return false;
			}
		}
		return true;
	}

	/** Returns the indices of all tokens matched by the matcher. */
	public static List<Integer> findAll(List<IToken> tokens, ITokenMatcher matcher) {
		return findAll(tokens, 0, tokens.size(), matcher);
	}

	/** Returns the indices of all tokens in the range matched by the matcher. */
	public static List<Integer> findAll(List<IToken> tokens, int startIndex, int endIndex, ITokenMatcher matcher) {
		List<Integer> indices = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (matcher.matches(tokens.get(i))) {
				indices.add(i);
			}
		}
		return indices;
	}

	/** Returns all tokens of the given type. */
	public static List<IToken> findAllTokens(List<IToken> tokens, ETokenType type) {
		return tokens.stream().filter(type::matches).toList();
	}

	/** Returns the index of the token starting at the given offset. */
	public static int indexOfByOffset(List<IToken> tokens, int offset) {
		// Linear scan; gives the first token at that offset, or -1.
		return firstTokenMatching(tokens, token -> token.getOffset() == offset);
	}

	/** Returns the tokens that start within the given offsets (both inclusive). */
	public static List<IToken> getTokensBetween(List<IToken> tokens, int startOffset, int endOffset) {
		// Only a token's start offset counts, so a token that starts before the start offset is
		// left out even if it reaches into the range.
		return tokens.stream().filter(token -> startOffset <= token.getOffset() && token.getOffset() <= endOffset)
				.toList();
	}

	/**
	 * Returns the tokens from the start index up to (excluding) the first token of the given type after it, or up to
	 * the end if there is none.
	 */
	public static List<IToken> tokensFromTo(List<IToken> tokens, int startIndex, ETokenType endType) {
		// A start past the end gives an empty list. A negative start makes subList throw. The
		// result is a view of the input.
		int endIndex = firstTokenMatching(tokens, startIndex, endType);
		if (endIndex == -1) {
			endIndex = tokens.size();
		}
		return tokens.subList(Math.min(startIndex, endIndex), endIndex);
	}

	/**
	 * Returns the tokens between the first token of the start type and the next token of the end type (both
	 * excluded), or an empty list if there are no such tokens.
	 */
	public static List<IToken> tokensBetween(List<IToken> tokens, ETokenType startType, ETokenType endType) {
		int startIndex = firstTokenMatching(tokens, startType);
		if (startIndex == -1) {
			return List.of();
		}
		// The end type is searched only after the start token. If both types are the same, the
		// next occurrence ends the range.
		int endIndex = firstTokenMatching(tokens, startIndex + 1, endType);
		if (endIndex == -1) {
			return List.of();
		}
		return tokens.subList(startIndex + 1, endIndex);
	}

	/**
	 * Returns the tokens between the first opening token and its matching closing token (both excluded), or an empty
	 * list if there are no such tokens.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType openingType,
			ETokenType closingType) {
		return tokensBetweenWithNesting(tokens, 0, openingType, closingType);
	}

	/**
	 * Returns the tokens between the first opening token at or after the start index and its matching closing token
	 * (both excluded), or an empty list if there are no such tokens.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		int openingIndex = firstTokenMatching(tokens, startIndex, openingType);
		if (openingIndex == -1) {
			return List.of();
		}
		// Only the given opening and closing types count for nesting.
		int closingIndex = findMatchingClosingToken(tokens, openingIndex + 1, openingType, closingType);
		if (closingIndex == -1) {
			return List.of();
		}
		return tokens.subList(openingIndex + 1, closingIndex);
	}

	/**
	 * Returns the index of the closing token that closes an opening token standing before the start index, i.e. the
	 * search starts with one level of nesting.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingClosingToken(tokens, startIndex, List.of(openingType), List.of(closingType));
	}

	/**
	 * Returns the index of the closing token that closes an opening token standing before the start index, i.e. the
	 * search starts with one level of nesting. Tokens of any of the opening (closing) types open (close) a level.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int startIndex,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		// The level starts at 1 for the opening token before the start index. For example, a ( b )
		// ) goes 1, 2, 1, 0, ending at the last token.
		int level = 1;
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (openingTypes.contains(type)) {
				level++;
			} else if (closingTypes.contains(type)) {
				level--;
				if (level == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the opening token that is closed by a closing token standing after the start index, i.e.
	 * the search runs backwards from the start index with one level of nesting.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex, ETokenType openingType,
			ETokenType closingType) {
		return findMatchingOpeningToken(tokens, startIndex, List.of(openingType), List.of(closingType));
	}

	/**
	 * Returns the index of the opening token that is closed by a closing token standing after the start index, i.e.
	 * the search runs backwards from the start index with one level of nesting.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int startIndex,
			Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		int level = 1;
		// The token at the start index itself is scanned, so the start should be the index before
		// the closing token. An empty list gives -1.
		for (int i = Math.min(startIndex, tokens.size() - 1); i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (closingTypes.contains(type)) {
				level++;
			} else if (openingTypes.contains(type)) {
				level--;
				if (level == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Returns the index of the first token of the given type that is not nested in opening and closing tokens. */
	public static int findFirstTopLevel(List<IToken> tokens, ETokenType type, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		List<Integer> indices = findTopLevel(tokens, 0, tokens.size(), Set.of(type), openingTypes, closingTypes);
		if (indices.isEmpty()) {
			return -1;
		}
		return indices.getFirst();
	}

	/** Returns the indices of the commas in the range that are not nested in opening and closing tokens. */
	public static List<Integer> getTopLevelCommaIndices(List<IToken> tokens, int startIndex, int endIndex,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return findTopLevel(tokens, startIndex, endIndex, Set.of(ETokenType.COMMA), openingTypes, closingTypes);
	}

	/**
	 * Returns the indices of the tokens in the range with one of the given types at nesting level 0. A closing token
	 * at level 0 is not nested, so it can be found itself.
	 */
	private static List<Integer> findTopLevel(List<IToken> tokens, int startIndex, int endIndex,
			Set<ETokenType> types, Collection<ETokenType> openingTypes, Collection<ETokenType> closingTypes) {
		List<Integer> indices = new ArrayList<>();
		int level = 0;
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			ETokenType type = tokens.get(i).getType();
			// The check comes before the level update. An opening token at level 0 is found
			// itself, while the closing token that ends level 1 is not.
			if (level == 0 && types.contains(type)) {
				indices.add(i);
			}
			if (openingTypes.contains(type)) {
				level++;
			} else if (closingTypes.contains(type) && level > 0) {
				level--;
			}
		}
		return indices;
	}

	/** Splits the tokens at each token of the given type; the separators are dropped. */
	public static List<List<IToken>> split(List<IToken> tokens, ETokenType separatorType) {
		// No nesting types are given, so every separator splits.
		return splitWithNesting(tokens, Set.of(separatorType), List.of(), List.of(), Integer.MAX_VALUE);
	}

	/**
	 * Splits the tokens at each separator that is not nested in opening and closing tokens; the separators are
	 * dropped. An empty list gives no parts.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separatorType,
			ETokenType openingType, ETokenType closingType) {
		return splitWithNesting(tokens, separatorType, List.of(openingType), List.of(closingType));
	}

	/**
	 * Splits the tokens at each separator that is not nested in opening and closing tokens; the separators are
	 * dropped. An empty list gives no parts.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separatorType,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		return splitWithNesting(tokens, Set.of(separatorType), openingTypes, closingTypes, Integer.MAX_VALUE);
	}

	/**
	 * Splits the tokens into at most the given number of parts at each separator that is not nested in opening and
	 * closing tokens; the separators are dropped, the last part keeps the remaining separators. An empty list gives
	 * no parts.
	 */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, Set<ETokenType> separatorTypes,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes, int maxParts) {
		List<List<IToken>> parts = new ArrayList<>();
		// An empty list gives no parts, a list without separators gives one part, and a trailing
		// separator gives an empty last part; for example, a , b , gives [a], [b], [].
		if (tokens.isEmpty()) {
			return parts;
		}
		int partStart = 0;
		for (int index : findTopLevel(tokens, 0, tokens.size(), separatorTypes, openingTypes, closingTypes)) {
			// With a maxParts of 1, all tokens form one part. A maxParts of 0 or less is never
			// reached, so there is no limit.
			if (parts.size() == maxParts - 1) {
				break;
			}
			// The parts are subList views of the input list.
			parts.add(tokens.subList(partStart, index));
			partStart = index + 1;
		}
		parts.add(tokens.subList(partStart, tokens.size()));
		return parts;
	}
}
