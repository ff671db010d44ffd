package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ArtificialTokenOriginIds;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods of the C preprocessor. */
public final class CPreprocessingUtils {

	/** The declaration location of the macros that the preprocessor defines itself (compiler-defined macros). */
	public static final TextRegionLocation LOCATION_FOR_INTERNAL_DEFAULT_DEFINES = new TextRegionLocation(
			"##internal default defines##", 0, 0, 1, 1);

	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a new list with the tokens of both lists. */
	public static List<IToken> concat(List<IToken> first, List<IToken> second) {
		// Sized for both lists up front. Neither input list is changed.
		List<IToken> result = new ArrayList<>(first.size() + second.size());
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	/**
	 * Scans text that belongs to a macro (a definition, a replacement list or text built during expansion) into a new,
	 * modifiable list of tokens whose origin is {@link ArtificialTokenOriginIds#MACRO}.
	 */
	public static List<IToken> scanMacroContent(String content, ELanguage language) {
		// The MACRO origin is what IS_MACRO_TOKEN tests, so every token scanned here counts as a
		// macro token.
		return ScannerUtils.getTokens(content, language, ArtificialTokenOriginIds.MACRO);
	}
}
