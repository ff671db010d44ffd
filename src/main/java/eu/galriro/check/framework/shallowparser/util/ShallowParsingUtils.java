package eu.galriro.check.framework.shallowparser.util;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for reading details of entities created by the shallow parsers of C-like languages. */
public final class ShallowParsingUtils {

	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the entity is a lambda. */
	public static boolean isLambdaMethod(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && "lambda".equals(entity.getSubtype());
	}

	/**
	 * Returns the name tokens of the parameters of a method, i.e. the last identifier of each parameter in the first
	 * parameter list of the method's start tokens.
	 */
	public static List<IToken> extractParameterNameTokens(ShallowEntity method) {
		List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
		List<IToken> names = new ArrayList<>();
		// Commas split only outside brackets and angle brackets, so "Map<K, V> m" stays one
		// parameter.
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(parameters, ETokenType.COMMA,
				List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LT),
				List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.GT))) {
			// The name is the last identifier, so "final int x" gives x. A parameter with no
			// identifier adds nothing.
			int index = TokenStreamUtils.lastTokenMatching(parameter, ETokenType.IDENTIFIER);
			if (index != -1) {
				names.add(parameter.get(index));
			}
		}
		return names;
	}

	/**
	 * Returns the name tokens of the variables declared by the tokens of a variable declaration (e.g. "int a = 1, b[];"
	 * gives a and b). A name is the last identifier before its initializer or the end of its declarator.
	 */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		IToken lastIdentifier = null;
		boolean inInitializer = false;
		int nesting = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			// Outside an initializer, "<" and ">" are type-argument brackets. Inside one they are
			// comparisons, so in "int a = b < c, d;" the comma still ends a and d is found.
			if (TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES.contains(type)
					|| (!inInitializer && type == ETokenType.LT)) {
				nesting++;
			} else if (TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES.contains(type)
					|| (!inInitializer && type == ETokenType.GT)) {
				nesting--;
			} else if (nesting == 0 && !inInitializer && type == ETokenType.IDENTIFIER) {
				lastIdentifier = token;
			} else if (nesting == 0 && (type == ETokenType.EQ || type == ETokenType.COMMA
					|| type == ETokenType.SEMICOLON)) {
				// At "=" the name is taken and the initializer begins; the following "," or ";"
				// adds nothing more. For "int a = 1, b[];", a is taken at "=" and b at ";".
				if (!inInitializer && lastIdentifier != null) {
					names.add(lastIdentifier);
				}
				lastIdentifier = null;
				inInitializer = type == ETokenType.EQ;
			}
		}
		// Takes the last name when the tokens end without "," or ";".
		if (!inInitializer && lastIdentifier != null) {
			names.add(lastIdentifier);
		}
		return names;
	}
}
