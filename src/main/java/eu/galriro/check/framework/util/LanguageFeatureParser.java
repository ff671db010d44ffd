package eu.galriro.check.framework.util;

import java.util.Optional;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of the parsers that read language features (modifiers, annotations, imports, signatures, ...) from
 * shallow entities and tokens. There is one instance per supported language.
 */
public abstract class LanguageFeatureParser {

	/** The parser for Java. */
	public static final JavaLanguageFeatureParser JAVA = new JavaLanguageFeatureParser();

	/** The parser for C#. */
	public static final CsLanguageFeatureParser CS = new CsLanguageFeatureParser();

	/** The parser for C and C++. */
	public static final CppLanguageFeatureParser CPP = new CppLanguageFeatureParser();

	/** The parser for ABAP. */
	public static final AbapLanguageFeatureParser ABAP = new AbapLanguageFeatureParser();

	/** The parser for Python. */
	public static final PythonLanguageFeatureParser PYTHON = new PythonLanguageFeatureParser();

	/** Returns the parser for the given language, if there is one. */
	public static Optional<LanguageFeatureParser> getInstance(ELanguage language) {
		// Returns the shared instances. Languages without a parser give an empty result rather
		// than an exception.
		return switch (language) {
		case JAVA -> Optional.of(JAVA);
		case CS -> Optional.of(CS);
		case PYTHON -> Optional.of(PYTHON);
		case ABAP -> Optional.of(ABAP);
		case CPP -> Optional.of(CPP);
		default -> Optional.empty();
		};
	}
}
