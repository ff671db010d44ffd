package eu.galriro.check.framework.shallowparser;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Helpers for token lists of preprocessed code (see {@link CPreprocessor}), which tell apart the tokens that stem
 * from the file itself from those that macro expansion produced, and find where preprocessing changed the code.
 */
public final class PreprocessedTokenStreamUtils {

	private PreprocessedTokenStreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether any of the tokens stems from the expansion of a macro. */
	public static boolean containsMacroExpandedContent(List<IToken> tokens) {
		return tokens.stream().anyMatch(CPreprocessor.IS_MACRO_TOKEN);
	}

	/**
	 * Returns whether the first token of one of the given types stems from the expansion of a macro (false if there
	 * is no such token).
	 */
	public static boolean firstTokenOfTypeIsFromMacro(List<IToken> tokens, Set<ETokenType> types) {
		return tokens.stream().filter(token -> types.contains(token.getType())).findFirst()
				.map(CPreprocessor.IS_MACRO_TOKEN::test).orElse(false);
	}

	/**
	 * Returns whether preprocessing changed the preprocessed tokens from the start index (inclusive) to the end index
	 * (exclusive): one of them stems from a macro expansion, or they are not found as an uninterrupted run of the raw
	 * tokens (e.g. because directives or inactive conditional code lie between them). Both lists must agree on whether
	 * they contain comments.
	 *
	 * @param preprocessedTokens
	 *            all preprocessed tokens of the file
	 * @param rawTokens
	 *            all tokens of the file before preprocessing
	 */
	public static boolean areTokensAffectedByPreprocessing(int startIndex, int endIndex,
			List<IToken> preprocessedTokens, List<IToken> rawTokens) {
		// Only the end index is clamped to the list size. A start index above the clamped end
		// makes subList throw, and an empty range counts as unaffected.
		List<IToken> tokens = preprocessedTokens.subList(startIndex, Math.min(endIndex, preprocessedTokens.size()));
		if (tokens.isEmpty()) {
			return false;
		}
		// Macro-expanded tokens are ruled out first, so every remaining token is matched against
		// the raw tokens by offset alone.
		if (containsMacroExpandedContent(tokens)) {
			return true;
		}
		// The run is anchored in the raw tokens at the token that starts at the same offset as the
		// first preprocessed token.
		int rawStartIndex = TokenStreamUtils.indexOfByOffset(rawTokens, tokens.getFirst().getOffset());
		// If no raw token starts at that offset, or too few raw tokens follow it to hold the whole
		// run, the range counts as changed.
		if (rawStartIndex < 0 || rawStartIndex + tokens.size() > rawTokens.size()) {
			return true;
		}
		for (int i = 0; i < tokens.size(); i++) {
			// Raw tokens that were dropped in between shift the offsets. For example, preprocessed
			// offsets 10, 40 against raw offsets 10, 20, 40 compare 40 with 20.
			if (rawTokens.get(rawStartIndex + i).getOffset() != tokens.get(i).getOffset()) {
				return true;
			}
		}
		return false;
	}
}
