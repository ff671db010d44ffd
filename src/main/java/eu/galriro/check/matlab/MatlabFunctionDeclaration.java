package eu.galriro.check.matlab;

import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * The declaration line of a MATLAB function, e.g. "function [a, b] = name(x, ~)": the "function" word, the output
 * list, the name and the input list.
 */
public final class MatlabFunctionDeclaration {

	/**
	 * The token types that make up a function declaration; comments, line continuations and line breaks within the
	 * declaration are not among them.
	 */
	public static final Set<ETokenType> DECLARATION_RELEVANT_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER,
			ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.LPAREN, ETokenType.RPAREN, ETokenType.COMMA,
			ETokenType.EQ, ETokenType.DOT, ETokenType.NOT);

	/**
	 * The constructor is private, so the class cannot be instantiated from outside, and
	 * DECLARATION_RELEVANT_TOKEN_TYPES is only reached statically.
	 */
	private MatlabFunctionDeclaration() {
		// only the token types are used so far
	}
}
