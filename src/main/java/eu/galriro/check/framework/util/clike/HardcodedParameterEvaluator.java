package eu.galriro.check.framework.util.clike;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.JavaExpressionTypeExtractor;

/**
 * Evaluates whether an argument expression of a call has a value written in the code (e.g. a password). Hard-coded
 * are literals other than null, concatenations of hard-coded parts, value-preserving conversions of hard-coded
 * values (e.g. {@code "secret".toCharArray()}), arrays and strings created from hard-coded values and variables
 * (fields and local variables, also via {@code this}) whose initializer is hard-coded.
 */
public class HardcodedParameterEvaluator {

	/** The literal token types that count as hard-coded. */
	private static final Set<ETokenType> HARDCODED_LITERALS = EnumSet.of(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL,
			ETokenType.BOOLEAN_LITERAL);

	/** Methods whose result is as hard-coded as the object they are called on. */
	private static final Set<String> VALUE_PRESERVING_METHODS = Set.of("toCharArray", "getBytes", "toString", "trim",
			"strip", "intern", "toLowerCase", "toUpperCase");

	/** The maximal depth of following variables to their initializers. */
	private static final int MAX_DEPTH = 5;

	/** The entity that contains the expression (its scope is used to look up variables). */
	private final ShallowEntity entity;

	/** The tokens of the expression. */
	private final List<IToken> expression;

	/** The type resolution of the file. */
	private final ITypeResolution typeResolution;

	/** Constructor. */
	public HardcodedParameterEvaluator(ShallowEntity entity, List<IToken> expression, ITypeResolution typeResolution) {
		this.entity = entity;
		this.expression = expression;
		this.typeResolution = typeResolution;
	}

	/** Returns whether the expression has a hard-coded value. */
	public boolean isHardcodedExpression() {
		return isHardcoded(entity, expression, MAX_DEPTH);
	}

	/** Returns whether the expression in the scope of the entity is hard-coded, following variables up to the depth. */
	private boolean isHardcoded(ShallowEntity scope, List<IToken> tokens, int depth) {
		List<IToken> stripped = stripParentheses(tokens);
		// Each variable followed lowers the depth by one. From 5, a chain of four variables is
		// followed and the fifth initializer is rejected, which also stops cycles such as "a = b;
		// b = a".
		if (stripped.isEmpty() || depth == 0) {
			return false;
		}
		// Splits only at top-level "+". "a + (b + c)" gives two operands, and "\"x\" + name" is
		// hard-coded only if name is.
		List<List<IToken>> operands = TokenStreamUtils.splitWithNesting(stripped, ETokenType.PLUS,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (operands.size() > 1) {
			// Operands keep the depth, since no variable is followed here.
			return operands.stream().allMatch(operand -> isHardcoded(scope, operand, depth));
		}
		IToken first = stripped.getFirst();
		if (stripped.size() == 1) {
			// The null literal is not in the set, so a lone null is not hard-coded.
			if (HARDCODED_LITERALS.contains(first.getType())) {
				return true;
			}
			return first.getType() == ETokenType.IDENTIFIER && isHardcodedVariable(scope, first.getText(), depth);
		}
		// "this.x" is looked up by the name x in the same scope as a plain x.
		if (stripped.size() == 3 && first.getType() == ETokenType.THIS
				&& stripped.get(1).getType() == ETokenType.DOT) {
			return isHardcodedVariable(scope, stripped.get(2).getText(), depth);
		}
		if (first.getType() == ETokenType.NEW || first.getType() == ETokenType.LBRACE) {
			return isHardcodedCreation(scope, stripped, depth);
		}
		return isHardcodedConversion(scope, stripped, depth);
	}

	/** Returns whether the variable visible in the scope has a hard-coded initializer. */
	private boolean isHardcodedVariable(ShallowEntity scope, String name, int depth) {
		TypedVariable variable = typeResolution.getTypeLookup(scope).getTypeInfo(name);
		if (variable == null) {
			return false;
		}
		// The initializer is evaluated in the scope of its declaring entity, so its names resolve
		// where the variable was declared. A variable without initializer is not hard-coded.
		return JavaExpressionTypeExtractor.findInitializer(variable)
				.map(initializer -> isHardcoded(variable.getDeclaringEntity(), initializer, depth - 1)).orElse(false);
	}

	/**
	 * Returns whether the tokens create an array with hard-coded elements ({@code new char[] {'a', 'b'}} or an array
	 * initializer {@code {'a', 'b'}}) or a string from a hard-coded value ({@code new String(...)}).
	 */
	private boolean isHardcodedCreation(ShallowEntity scope, List<IToken> tokens, int depth) {
		// A trailing "}" means an array initializer. Its elements are split at top-level commas,
		// and the isEmpty check keeps an initializer that yields no parts from counting.
		if (tokens.getLast().getType() == ETokenType.RBRACE) {
			List<IToken> elements = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LBRACE,
					ETokenType.RBRACE);
			List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(elements, ETokenType.COMMA,
					TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
			return !parts.isEmpty() && parts.stream().allMatch(part -> isHardcoded(scope, part, depth));
		}
		// Matches "new String ( ... )". Requiring more than three tokens ensures at least one
		// argument token between the parentheses.
		if (tokens.size() > 3 && tokens.get(1).getText().equals("String")
				&& tokens.get(2).getType() == ETokenType.LPAREN && tokens.getLast().getType() == ETokenType.RPAREN) {
			return isHardcoded(scope, tokens.subList(3, tokens.size() - 1), depth);
		}
		return false;
	}

	/** Returns whether the tokens call a value-preserving method on a hard-coded value, e.g. "x".toCharArray(). */
	private boolean isHardcodedConversion(ShallowEntity scope, List<IToken> tokens, int depth) {
		if (tokens.getLast().getType() != ETokenType.RPAREN) {
			return false;
		}
		int opening = TokenStreamUtils.findMatchingOpeningToken(tokens, tokens.size() - 2, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// Receiver, ".", method name and "(" need an opening index of at least 3. For "\"x\" .
		// toCharArray ( )" the index is 3 and the receiver is ["x"]. Arguments are not inspected,
		// so "x".getBytes(cs) counts whatever cs is.
		return opening >= 3 && tokens.get(opening - 2).getType() == ETokenType.DOT
				&& VALUE_PRESERVING_METHODS.contains(tokens.get(opening - 1).getText())
				&& isHardcoded(scope, tokens.subList(0, opening - 2), depth);
	}

	/** Removes parentheses that enclose the whole expression. */
	private static List<IToken> stripParentheses(List<IToken> tokens) {
		List<IToken> result = tokens;
		// Strips repeatedly ("((x))" becomes "x"), but only while the first "(" closes at the last
		// token, so "(a) + (b)" is kept whole.
		while (result.size() >= 2 && result.getFirst().getType() == ETokenType.LPAREN && TokenStreamUtils
				.findMatchingClosingToken(result, 1, ETokenType.LPAREN, ETokenType.RPAREN) == result.size() - 1) {
			result = result.subList(1, result.size() - 1);
		}
		return result;
	}
}
