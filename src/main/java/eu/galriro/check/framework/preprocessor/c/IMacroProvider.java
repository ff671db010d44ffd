package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/** Provides macro definitions from outside the analysed code, e.g. the defines configured for an analysis. */
public interface IMacroProvider {

	/** Returns the definition of the macro with the given name, or null if it is not defined. */
	RawMacroDefinition getDefinition(String name);

	/** Returns whether the macro with the given name is defined. */
	boolean isDefined(String name);

	/** Returns whether the macro with the given name is explicitly undefined (and must not be taken from elsewhere). */
	boolean isExplicitylUndefined(String name);

	/**
	 * The unparsed definition of a macro.
	 *
	 * @param macroText
	 *            the definition as written after "#define", e.g. "MAX(a, b) ((a) > (b) ? (a) : (b))"
	 * @param location
	 *            where the macro is defined
	 * @param language
	 *            the language in which the definition is scanned
	 */
	record RawMacroDefinition(String macroText, TextRegionLocation location, ELanguage language) {
	}
}
