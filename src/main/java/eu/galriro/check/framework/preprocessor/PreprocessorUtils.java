package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods about preprocessing that do not depend on the kind of preprocessor. */
public final class PreprocessorUtils {

	/** The languages whose code is preprocessed (by the {@link CPreprocessor}). */
	private static final Set<ELanguage> PREPROCESSED_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL);

	/**
	 * Throws so that even reflective instantiation fails.
	 */
	private PreprocessorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the code of the language is preprocessed, i.e. its preprocessed views may differ. */
	public static boolean hasPreprocessor(ELanguage language) {
		return PREPROCESSED_LANGUAGES.contains(language);
	}

	/** Returns whether the entity was produced by a macro expansion, i.e. its first token stems from a macro. */
	public static boolean isEntityMacroExpanded(ShallowEntity entity) {
		// The emptiness check guards get(0). Only the first token counts: an entity that starts
		// with a file token but contains macro tokens is not macro-expanded.
		return !entity.includedTokens().isEmpty() && CPreprocessor.IS_MACRO_TOKEN.test(entity.includedTokens().get(0));
	}
}
