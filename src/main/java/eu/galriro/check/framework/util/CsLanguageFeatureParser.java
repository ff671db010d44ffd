package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/** Language features of C#. */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Exception classes that are too general to be caught, simple and qualified. */
	private static final Set<String> GENERIC_EXCEPTION_CLASSES = Set.of("Exception", "System.Exception",
			"SystemException", "System.SystemException", "ApplicationException", "System.ApplicationException");

	/** Returns a pattern for the start of the base type list of a type declaration (the colon). */
	public TokenPattern classExtendsPattern() {
		// Matches only the colon; the base types after it are left to the caller.
		return TokenPattern.of().sequence(ETokenType.COLON);
	}

	/** Returns whether the (simple or qualified) exception class name is too general to be caught. */
	public boolean isGenericExceptionClass(String className) {
		return GENERIC_EXCEPTION_CLASSES.contains(className);
	}

	/**
	 * Returns the argument tokens of the constructor initializer ("this(...)" or "base(...)" after the colon following
	 * the parameter list) of the constructor, without the parentheses; empty if there is none.
	 */
	public List<IToken> getConstructorCallParameterTokens(ShallowEntity constructor) {
		List<IToken> tokens = constructor.ownStartTokens();
		// The first opening parenthesis of the start tokens is taken as the start of the parameter
		// list.
		int parametersStart = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
		if (parametersStart == -1) {
			return new ArrayList<>();
		}
		int parametersEnd = TokenStreamUtils.findMatchingClosingToken(tokens, parametersStart + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// Skips the closing parenthesis, the colon and the this/base keyword. For "C ( int x ) :
		// base ( x )", the parameters end at 4 and the call starts at 7.
		int callStart = parametersEnd + 3;
		// The -1 test must come first because the arithmetic assumes a found parenthesis. Keeping
		// callStart below the size also keeps parametersEnd + 1 in range.
		if (parametersEnd == -1 || callStart >= tokens.size()
				|| tokens.get(parametersEnd + 1).getType() != ETokenType.COLON
				|| tokens.get(callStart).getType() != ETokenType.LPAREN) {
			return new ArrayList<>();
		}
		int callEnd = TokenStreamUtils.findMatchingClosingToken(tokens, callStart + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// An unclosed argument list takes all remaining tokens.
		if (callEnd == -1) {
			callEnd = tokens.size();
		}
		// The sublist is copied, so the result does not share a view of tokens.
		return new ArrayList<>(tokens.subList(callStart + 1, callEnd));
	}
}
