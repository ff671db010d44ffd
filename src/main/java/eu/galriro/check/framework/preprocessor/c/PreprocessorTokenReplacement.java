package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One step of preprocessing: the tokens from a start index (inclusive) to an end index (exclusive) of a token list
 * are replaced by other tokens (possibly none). For the replacements of a file, the indices refer to the file's
 * unpreprocessed tokens.
 */
public class PreprocessorTokenReplacement {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The tokens that replace the original ones. */
	public final List<IToken> replacementTokens;

	/** The index of the first replaced token. */
	public final int originalTokensStartIndex;

	/** The index after the last replaced token. */
	public final int originalTokensEndIndex;

	/** The macros this replacement depends on. */
	public final PreprocessorUsageInformation preprocessorUsageInformation;

	/** Constructor. */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation) {
		// The list is stored without copying, so later changes to the caller's list show through.
		this.replacementTokens = replacementTokens;
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
	}

	/** Creates a replacement that removes the single (erroneous) token at the index, and logs the error. */
	public static PreprocessorTokenReplacement createSingleTokenRemovalWithError(String error, int tokenIndex,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		// Logged only at debug level because the removal lets preprocessing continue.
		LOGGER.debug("Removing preprocessor token at index {}: {}", tokenIndex, error);
		// The end index is exclusive, so [tokenIndex, tokenIndex + 1) removes exactly one token.
		return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, tokenIndex + 1,
				preprocessorUsageInformation);
	}

	/** Returns the number of replaced original tokens. */
	public int countReplacedTokens() {
		// For example, start 5 and end 8 give 3. This is independent of how many replacement
		// tokens there are.
		return originalTokensEndIndex - originalTokensStartIndex;
	}

	/** Returns the tokens that replace the original ones. */
	public List<IToken> getReplacementTokens() {
		return replacementTokens;
	}
}
