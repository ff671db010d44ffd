package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The replacement made for an #elif, #else or #endif directive (and the region it starts, if that is inactive). It
 * knows the directive that started the preceding branch of the same conditional region.
 */
public class PreprocessorConditionalTokenReplacement extends PreprocessorTokenReplacement {

	/** The #if, #ifdef, #ifndef, #elif or #else directive that started the preceding branch. */
	public final IToken previousBranchDirective;

	/** Constructor. */
	public PreprocessorConditionalTokenReplacement(IToken previousBranchDirective, List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		// As in every replacement, the indices refer to the file's unpreprocessed tokens.
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		// For an #endif after #if/#else, this is the #else, not the #if that opened the region.
		this.previousBranchDirective = previousBranchDirective;
	}
}
