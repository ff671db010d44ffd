package eu.galriro.check.framework.util;

import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/** Language features of C#. */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Exception classes that are too general to be caught, simple and qualified. */
	private static final Set<String> GENERIC_EXCEPTION_CLASSES = Set.of("Exception", "System.Exception",
			"SystemException", "System.SystemException", "ApplicationException", "System.ApplicationException");

	/** Returns a pattern for the start of the base type list of a type declaration (the colon). */
	public TokenPattern classExtendsPattern() {
		return TokenPattern.of().sequence(ETokenType.COLON);
	}

	/** Returns whether the (simple or qualified) exception class name is too general to be caught. */
	public boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_CLASSES.contains(className);
	}
}
