package eu.galriro.check.base;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class for checks that report comparisons of an object with itself, such as {@code a == a} or
 * {@code this.x != this.x}: their result is fixed, so they are mostly typos for another operand. The comparisons are
 * searched in the tokens of each shallow entity (without those of its children). An operand is a name, or names joined
 * by member access ("a.b", "p->q", "A::b"); a comparison is reported if both operands are the same and are delimited
 * by tokens that do not bind tighter than the comparison, so that e.g. {@code a + b == b} or {@code x == x.y} is not.
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends CheckImplementationBase {

	/** The token types that join the names of an operand. */
	private static final Set<ETokenType> MEMBER_ACCESS = EnumSet.of(ETokenType.DOT, ETokenType.POINTERTO,
			ETokenType.SCOPE);

	/** The keywords that name an object like an identifier. */
	private static final Set<ETokenType> OBJECT_KEYWORDS = EnumSet.of(ETokenType.THIS, ETokenType.SELF,
			ETokenType.SUPER);

	/** The token types that may precede the first operand (besides the start of the tokens). */
	private static final Set<ETokenType> LEFT_DELIMITERS = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.RBRACE, ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.COLON,
			ETokenType.QUESTION, ETokenType.EQ, ETokenType.ANDAND, ETokenType.OROR, ETokenType.ARROW,
			ETokenType.RETURN, ETokenType.IF, ETokenType.WHILE, ETokenType.ASSERT);

	/** The token types that may follow the second operand (besides the end of the tokens). */
	private static final Set<ETokenType> RIGHT_DELIMITERS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.COLON, ETokenType.QUESTION,
			ETokenType.ANDAND, ETokenType.OROR);

	@Override
	public void execute() throws CheckException {
		// Each entity's own tokens are searched without those of its children, so both operands of
		// a reported comparison always lie in one token list.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(getRootChildren())) {
			for (List<IToken> tokens : entity.ownTokens()) {
				for (int operatorIndex : getIndicesOfComparisonExpression(tokens)) {
					checkComparison(tokens, operatorIndex);
				}
			}
		}
	}

	/** Reports the comparison with the operator at the given index if it compares an operand with itself. */
	private void checkComparison(List<IToken> tokens, int operatorIndex) {
		// The first operand must end directly before the operator; it is extended backwards over
		// member accesses.
		int firstStart = findOperandStart(tokens, operatorIndex - 1);
		// Where the second operand starts is decided by the subclass.
		int secondStart = getSecondOperandIndex(operatorIndex);
		int secondEnd = findOperandEnd(tokens, secondStart);
		// An index of -1 or one past the end counts as a delimiter. In "a + b == b" the "+" before
		// "b" is no left delimiter, so nothing is reported.
		if (firstStart < 0 || secondEnd < 0 || !isDelimiter(tokens, firstStart - 1, LEFT_DELIMITERS)
				|| !isDelimiter(tokens, secondEnd + 1, RIGHT_DELIMITERS)) {
			return;
		}
		// The first operand ends right before the operator, since its search started at
		// operatorIndex - 1.
		List<IToken> firstOperand = tokens.subList(firstStart, operatorIndex);
		// Texts are joined without separators, so "this.x" and "this . x" give the same text.
		String operandText = concatTexts(firstOperand);
		// Only the last token of the operand goes to the subclass, e.g. the name in "this.x".
		if (!operandText.equals(concatTexts(tokens.subList(secondStart, secondEnd + 1)))
				|| isRuleException(firstOperand.getLast())) {
			return;
		}
		// The location spans from the first token of the first operand to the last token of the
		// second.
		buildFinding("Comparison of '" + operandText + "' with itself",
				context.buildLocation().betweenTokens(firstOperand.getFirst(), tokens.get(secondEnd))).createAndStore();
	}

	/** Returns the index of the first token of the operand that ends at the given index, or -1 if there is none. */
	private static int findOperandStart(List<IToken> tokens, int endIndex) {
		// endIndex is -1 when the operator is the first token.
		if (endIndex < 0 || !isName(tokens.get(endIndex))) {
			return -1;
		}
		int start = endIndex;
		// Requiring start >= 2 keeps both start - 1 and start - 2 in range. For "a . b ==" with
		// endIndex 2 the start is 0.
		while (start >= 2 && MEMBER_ACCESS.contains(tokens.get(start - 1).getType()) && isName(tokens.get(start - 2))) {
			start -= 2;
		}
		return start;
	}

	/** Returns the index of the last token of the operand that starts at the given index, or -1 if there is none. */
	private static int findOperandEnd(List<IToken> tokens, int startIndex) {
		// startIndex is past the end when the operator is the last token.
		if (startIndex >= tokens.size() || !isName(tokens.get(startIndex))) {
			return -1;
		}
		int end = startIndex;
		// A trailing access such as "a." is not taken into the operand. The access token then
		// follows the operand, and it is no right delimiter, so nothing is reported.
		while (end + 2 < tokens.size() && MEMBER_ACCESS.contains(tokens.get(end + 1).getType())
				&& isName(tokens.get(end + 2))) {
			end += 2;
		}
		return end;
	}

	/** Returns whether the token names an object: an identifier or a keyword such as "this". */
	private static boolean isName(IToken token) {
		// Keywords such as "this" count as names, so "this == this" is found like "a == a".
		return token.getType().getTokenClass() == ETokenClass.IDENTIFIER || OBJECT_KEYWORDS.contains(token.getType());
	}

	/** Returns whether the index is outside the tokens or its token is one of the delimiters. */
	private static boolean isDelimiter(List<IToken> tokens, int index, Set<ETokenType> delimiters) {
		return index < 0 || index >= tokens.size() || delimiters.contains(tokens.get(index).getType());
	}

	/** Returns the texts of the tokens, concatenated. */
	private static String concatTexts(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining());
	}

	/**
	 * Returns the indices of the comparison operators in the given tokens (those of one shallow entity without its
	 * children).
	 */
	protected abstract List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens);

	/** Returns the index of the first token of the second operand of the comparison operator at the given index. */
	protected abstract int getSecondOperandIndex(int index);

	/**
	 * Returns whether a comparison of an operand with itself is allowed, e.g. as a NaN test. The given token is the last
	 * one of the operand (its only one for a plain name).
	 */
	protected abstract boolean isRuleException(IToken operand);
}
