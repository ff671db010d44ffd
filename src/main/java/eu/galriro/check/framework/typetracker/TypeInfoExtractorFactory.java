package eu.galriro.check.framework.typetracker;

import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.cpp.CppTypeInfoExtractor;

/** Creates the {@link ITypeInfoExtractor} of a language. */
public final class TypeInfoExtractorFactory {

	private TypeInfoExtractorFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a type info extractor for the language (C and C++ with their dialects).
	 *
	 * @param typeAliases
	 *            type names by alias (e.g. of typedefs) that extracted types are resolved through; null for none
	 * @throws IllegalArgumentException
	 *             if there is no extractor for the language
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language,
			@Nullable Map<String, String> typeAliases) {
		// All C-family languages share one extractor, which gets the aliases as passed, possibly
		// null. Any other language throws, so callers must check the language first.
		return switch (language) {
		case C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP -> new CppTypeInfoExtractor(typeAliases);
		default -> throw new IllegalArgumentException("No type info extractor for " + language);
		};
	}
}
