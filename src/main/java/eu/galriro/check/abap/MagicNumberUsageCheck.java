/*
 * Reports conditions that compare against literal values that are not on an allow list. initialize
 * normalizes both configurable allow lists once. checkCondition then splits a condition at AND, OR
 * and EQUIV into logical expressions. It reports true when some expression holds a literal but
 * neither an allowed literal nor an allowed variable. CASE statements whose operand is an allowed
 * variable are skipped before the inherited CASE/WHEN handling runs, and buildFinding reports the
 * tokens it is given.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

@Check(id = "cqse-abap-magic-number-usage-check", languages = {
		ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MagicNumberUsageCheck extends AbapConditionalStatementsCheckBase {

	private static final ITokenMatcher LITERAL_TOKENS = ITokenMatcher.anyOfType(ETokenType.STRING_LITERAL,
			ETokenType.CHARACTER_LITERAL, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL);

	private static final ITokenMatcher LOGICAL_LINK_OPERATORS = ITokenMatcher.anyOfType(ETokenType.AND, ETokenType.OR,
			ETokenType.EQUIV);

	// Strips a leading and trailing quote only when both are the same character among ', ` and |:
	// 'X' becomes X and `abc` becomes abc, while 'a` stays unchanged.
	private static final Pattern STRIP_QUOTE_PATTERN = Pattern.compile("^(['`|])(.*)\\1$");

	private static final ETokenType[] SUBSTRING_ACCESS_TOKEN_SEQUENCE = { ETokenType.INTEGER_LITERAL, ETokenType.LPAREN,
			ETokenType.INTEGER_LITERAL, ETokenType.RPAREN };

	private static final Set<String> STRING_TEMPLATE_EXPRESSION_DELIMITERS = Set.of("|{", "}|", "}{");

	/** Comma-separated list of accepted magic numbers */
	@CheckOption(name = "Allowed literals", description = "Comma seperated list of literal values that are allowed as magic numbers.")
	private Set<String> allowedLiterals = CollectionUtils.asHashSet("0", "1");

	/** Comma-separated list of accepted magic variables */
	@CheckOption(name = "Allowed variables", description = "Comma seperated list of variable names that are allowed to be compared to magic numbers.")
	private Set<String> allowedVariables = CollectionUtils.asHashSet("sy-subrc", "sy-tabix", "sy-dbcnt", "sy-ucomm");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize() {
		// Normalizing once here lets isIgnoredOperand and checkCaseWhenStatements match normalized
		// token texts with plain set lookups.
		normalizeAllowList(this.allowedLiterals, MagicNumberUsageCheck::normalizeLiteral);
		normalizeAllowList(this.allowedVariables, LanguageFeatureParser.ABAP::normalizeVariable);
	}

	private static void normalizeAllowList(Set<String> allowList, Function<String, String> normalizer) {
		// Iterates over a copy because the loop removes and adds elements of allowList itself;
		// entries that normalize to the same text collapse into one.
		Set<String> allowListCopy = new HashSet<>(allowList);
		for (String ignoredOperand : allowListCopy) {
			allowList.remove(ignoredOperand);
			allowList.add(normalizer.apply(ignoredOperand));
		}
	}

	@VisibleForTesting
	static String normalizeLiteral(String literal) {
		Matcher matcher = STRIP_QUOTE_PATTERN.matcher(literal);
		return matcher.matches() ? matcher.group(2) : literal;
	}

	@Override
	protected void checkCaseWhenStatements(ShallowEntity caseEntity) {
		// Takes the operand tokens from index 1 of the CASE start tokens up to the period; with
		// the default list, CASE sy-subrc. is skipped entirely, so WHEN 4 under it raises nothing.
		List<IToken> caseOperandTokens = TokenStreamUtils.tokensFromTo(caseEntity.ownStartTokens(), 1,
				ETokenType.DOT);
		if (caseOperandTokens.stream().anyMatch(
				token -> this.allowedVariables.contains(LanguageFeatureParser.ABAP.normalizeVariable(token.getText())))) {
			return;
		}

		super.checkCaseWhenStatements(caseEntity);
	}

	@Override
	protected boolean checkCondition(List<IToken> conditionTokens) {
		List<List<IToken>> logicalExpressions = getLogicalExpressions(conditionTokens);
		return logicalExpressions.stream().anyMatch(this::containsMagicNumbers);
	}

	private static List<List<IToken>> getLogicalExpressions(List<IToken> conditionTokens) {
		List<List<IToken>> logicalExpressions = new ArrayList<>();
		List<Integer> conditionalOperators = TokenStreamUtils.findAll(conditionTokens, LOGICAL_LINK_OPERATORS);

		// In x BETWEEN 1 AND 5 the AND sits two tokens after BETWEEN (indices 1 and 3), so it is
		// dropped and the range stays one expression.
		conditionalOperators.removeIf(operand -> operand - 2 >= 0
				&& conditionTokens.get(operand - 2).getType() == ETokenType.BETWEEN);
		if (conditionalOperators.isEmpty()) {
			logicalExpressions.add(conditionTokens);
		} else {
			// Each later slice starts at its operator token: a = 5 AND b = 0 gives [a, =, 5] and
			// [AND, b, =, 0].
			logicalExpressions.add(conditionTokens.subList(0, conditionalOperators.getFirst()));
			for (int i = 1; i < conditionalOperators.size(); i++) {
				logicalExpressions.add(conditionTokens.subList(conditionalOperators.get(i - 1),
						conditionalOperators.get(i)));
			}
			logicalExpressions.add(conditionTokens.subList(conditionalOperators.getLast(), conditionTokens.size()));
		}
		return logicalExpressions;
	}

	private boolean containsMagicNumbers(List<IToken> expressionTokens) {
		// One allowed token exempts the whole expression; in the example above the second slice
		// holds 0 and is skipped, while 5 in the first makes checkCondition return true.
		if (expressionTokens.stream().anyMatch(this::isIgnoredOperand)) {
			return false;
		}

		return containsLiteralWithoutSubstringAccess(expressionTokens);
	}

	private boolean isIgnoredOperand(IToken token) {
		if (LITERAL_TOKENS.matches(token)) {
			return this.allowedLiterals.contains(normalizeLiteral(token.getText()));
		}
		// Besides the full text, the last hyphen-separated part of the token is also looked up
		// among the allowed variables.
		return this.allowedVariables.contains(LanguageFeatureParser.ABAP.normalizeVariable(token.getText()))
				|| this.allowedVariables.contains(LanguageFeatureParser.ABAP.normalizeVariable(
						StringUtils.getLastPart(token.getText(), "-")));
	}

	private static boolean containsLiteralWithoutSubstringAccess(List<IToken> expressionTokens) {
		int index = 0;

		while (index < expressionTokens.size()) {
			// The four tokens INTEGER ( INTEGER ) are stepped over together, so their numbers
			// never count as literals here.
			if (isSubstringAccess(expressionTokens, index)) {
				index += SUBSTRING_ACCESS_TOKEN_SEQUENCE.length;
			} else {
				IToken token = expressionTokens.get(index);
				// String template delimiters are matched as literal tokens but are not counted as
				// values.
				if (LITERAL_TOKENS.matches(token)
						&& !STRING_TEMPLATE_EXPRESSION_DELIMITERS.contains(token.getText())) {
					return true;
				}
				++index;
			}
		}

		return false;
	}

	private static boolean isSubstringAccess(List<IToken> expressionTokens, int fromIndex) {
		return TokenStreamUtils.hasTokenTypeSequence(expressionTokens, fromIndex, SUBSTRING_ACCESS_TOKEN_SEQUENCE);
	}

	@Override
	void buildFinding(List<IToken> tokens) {
		buildFinding("Replace magic numbers with named constants", buildLocation().forTokens(tokens)).createAndStore();
	}

}
