package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableSet;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities to simplify common checks and modifications on {@link IToken}s.
 */
public final class TokenUtils {

	/** Token types for which we need to perform case sensitive comparison even in case-insensitive languages. */
	public static final UnmodifiableSet<ETokenType> ALWAYS_CASE_SENSITIVE_TOKEN_TYPES = CollectionUtils
			.asUnmodifiable(EnumSet.of(ETokenType.STRING_LITERAL, ETokenType.CHARACTER_LITERAL,
					ETokenType.UNTERMINATED_STRING_LITERAL, ETokenType.UNTERMINATED_CHARACTER_LITERAL));

	/** Token classes considered to be non-comments. */
	private static final UnmodifiableSet<ETokenClass> NON_COMMENT_TOKEN_CLASSES = CollectionUtils
			.asUnmodifiable(EnumSet.complementOf(
					EnumSet.of(ETokenClass.COMMENT, ETokenClass.SYNTHETIC, ETokenClass.WHITESPACE)));

	/**
	 * Computes the end line of a token by estimating it from the following token (assumes lines to be separated only
	 * by single line breaks!). If the estimated line number is lower than the token's start line number (e.g. lines
	 * 3 - 2), the start line number will be chosen as the end line number instead of the estimated line (lines 2 -
	 * 2).
	 */
	public static int estimateEndLineByLookahead(IToken token, IToken nextToken) {
		// A token on line 2 followed by one on line 5 yields 4; a following token on the same line
		// would yield one less than the start, which the max below corrects.
		int tokenEndLine = nextToken.getLineNumber() - 1;
		return Math.max(tokenEndLine, token.getLineNumber());
	}

	/**
	 * Returns the regular end line of a token by actually counting the line breaks in the token's text. If the
	 * computed line number is lower than the token's start line number (e.g. lines 3 - 2), the start line number will
	 * be chosen as the end line number instead of the computed line (lines 2 - 2).
	 */
	public static int calculateEndLineByCountingLines(IToken token) {
		// countLines of "a\nb" gives 2, so a token starting on line 7 ends on line 8; an empty
		// text counting as zero lines would give 6, hence the max.
		int tokenEndLine = token.getLineNumber() + StringUtils.countLines(token.getText()) - 1;
		return Math.max(tokenEndLine, token.getLineNumber());
	}

	/** Returns whether both given tokens are equal in type and text value. If both are <code>null</code>, they are
	 * considered equal. */
	public static boolean isEqualTypeAndText(IToken t1, IToken t2) {
		// Covers both-null as well as the same instance.
		if (t1 == t2) {
			return true;
		}
		if (t1 == null || t2 == null) {
			return false;
		}

		// Objects.equals keeps two null texts of the same type equal instead of throwing.
		return t1.getType() == t2.getType() && Objects.equals(t1.getText(), t2.getText());
	}

	/**
	 * Goes over the given patterns and searches for a match in the given token list. Returns the match with the
	 * pattern that found it or <code>null</code> if no pattern found a match.
	 */
	public static Pair<TokenPattern, TokenPatternMatch> getMatchingPattern(Collection<TokenPattern> patterns,
			List<IToken> tokens) {
		// Iteration order of the collection decides which pattern wins when several would match,
		// so pass an ordered collection if priority matters.
		for (TokenPattern pattern : patterns) {
			TokenPatternMatch match = pattern.findFirstMatch(tokens);
			if (match != null) {
				return new Pair<>(pattern, match);
			}
		}
		// Also returned for an empty pattern collection.
		return null;
	}

	/** Returns whether the given token is a comment token. */
	public static boolean isCommentToken(IToken token) {
		return ETokenClass.COMMENT.matches(token);
	}

	/**
	 * Returns whether the given token type is a documentation comment.
	 */
	public static boolean isDocumentationComment(ETokenType tokenType) {
		return tokenType == ETokenType.DOCUMENTATION_COMMENT
				|| tokenType == ETokenType.DOCUMENTATION_COMMENT_MARKDOWN;
	}

	/** See {@link #isDocumentationComment(ETokenType)}. */
	public static boolean isDocumentationComment(IToken token) {
		return isDocumentationComment(token.getType());
	}

	/**
	 * Return the number of lines in the text of the given tokens that belong to any of the given classes. A line is
	 * only counted once, no matter how many tokens it occurs in.
	 * 
	 * @param coveredLines Set of line numbers which have already been covered with tokens.
	 */
	public static int getTokenLineCount(Set<ETokenClass> tokenClassesToPreserve, List<IToken> tokens,
			Set<Integer> coveredLines) {
		int count = 0;
		for (IToken token : tokens) {
			// Tokens of other classes contribute no lines and leave coveredLines untouched.
			if (!tokenClassesToPreserve.contains(token.getType().getTokenClass())) {
				continue;
			}

			int startLine = token.getLineNumber();
			// Exclusive end: a one-line token at line 4 covers only line 4, a two-line token
			// covers 4 and 5.
			int endLine = token.getLineNumber() + StringUtils.countLines(token.getText());
			for (int line = startLine; line < endLine; line++) {
				// The shared set makes a line count once across tokens and across calls, so
				// passing a set from an earlier call skips lines already counted there.
				if (coveredLines.add(line)) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Returns SLOC for the given token list. To avoid duplicates, the set of covered lines must
	 * initially be empty.
	 */
	public static int countSloc(List<IToken> tokens, Set<Integer> coveredLines) {
		// Comments, synthetic and whitespace tokens are excluded, so only lines carrying other
		// tokens count.
		return getTokenLineCount(NON_COMMENT_TOKEN_CLASSES, tokens, coveredLines);
	}
	
	/** Checks if the given token is generated by the used scanner's macro processing. */
	public static boolean isMacroGenerated(IToken token) {
		return "##macro##".equals(token.getOriginId());
	}


	private TokenUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
