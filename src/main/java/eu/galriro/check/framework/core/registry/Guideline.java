package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/**
 * The metadata of a coding guideline (e.g. MISRA C) whose rules checks are mapped to.
 *
 * @param readableName the name of the guideline
 * @param supportedLanguages the languages the guideline covers
 * @param author the author or organization of the guideline
 * @param releaseDate the release date of the guideline's version
 * @param description a description, may be {@code null}
 * @param infoUrl a link to further information, may be {@code null}
 */
public record Guideline(String readableName, EnumSet<ELanguage> supportedLanguages, String author, String releaseDate,
		String description, String infoUrl) {
}
