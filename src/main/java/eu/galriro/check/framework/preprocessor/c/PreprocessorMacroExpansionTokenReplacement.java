package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/** The replacement of a macro invocation (name and arguments) by the expansion of the macro. */
public class PreprocessorMacroExpansionTokenReplacement extends PreprocessorTokenReplacement {

	/** Where the expanded macro is defined (may be null). */
	public final TextRegionLocation macroDeclarationLocation;

	/** Constructor. */
	public PreprocessorMacroExpansionTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, PreprocessorUsageInformation preprocessorUsageInformation,
			TextRegionLocation macroDeclarationLocation) {
		// The indices cover the macro name and, if present, its argument list.
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		// May be null, so users must check it before reporting a location.
		this.macroDeclarationLocation = macroDeclarationLocation;
	}
}
