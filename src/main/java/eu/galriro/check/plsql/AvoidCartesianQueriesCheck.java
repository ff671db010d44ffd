/*
 * Reports PL/SQL statements whose FROM clause lists two or more tables that are joined only by
 * commas or CROSS JOIN and have no WHERE clause after them. For every statement entity in the
 * syntax tree, the candidate pattern is matched against the entity's own start tokens. A match is
 * kept only if it lies in a FROM clause and is not a function argument list. Each finding names
 * the matched tokens, rebuilt as readable text, and points at their location.
 */
package eu.galriro.check.plsql;

import static eu.galriro.check.framework.scanner.ETokenType.ASSOCIATION;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.CROSS_JOIN;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.WHERE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.STATEMENT;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.listEntitiesOfType;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.UnmodifiableList;

@Check(id = "cqse-avoid-cartesian-queries",
		languages = ELanguage.PLSQL,
	    parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class AvoidCartesianQueriesCheck extends CheckImplementationBase {

	// Either operator between two table names gives a cartesian product unless a join condition
	// follows.
	private static final Set<ETokenType> CARTESIAN_PRODUCT_OPERATORS = Set.of(COMMA, CROSS_JOIN);

	// Describes one further operand: an operator and then an identifier with no dot after it, so a
	// qualified name such as a.b is not taken as a table.
	private static final TokenPattern CARTESIAN_QUERY_OPERAND = new TokenPattern()
			.sequence(CARTESIAN_PRODUCT_OPERATORS)
			.sequence(IDENTIFIER)
			.notFollowedBy(DOT);

	// <identifier> ("," | "CROSS JOIN") <identifier> ... not followed by a where clause
	private static final TokenPattern CARTESIAN_QUERY_CANDIDATE_PATTERN = new TokenPattern()
			.sequence(new TokenPattern()
					.notPrecededBy(ASSOCIATION).sequence(IDENTIFIER)
					.notPrecededBy(DOT)
					.sequence(CARTESIAN_QUERY_OPERAND).repeated(CARTESIAN_QUERY_OPERAND))
				.group(0)
			.repeated(RPAREN)
			.notFollowedBy(WHERE);                              // no where clause: skip proposal

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// Only non-overlapping matches are taken, so no token is reported by two findings.
		List<TokenPatternMatch> cartesianQueryCandidateMatches = CARTESIAN_QUERY_CANDIDATE_PATTERN.findNonOverlappingMatches(tokens);

		for (TokenPatternMatch cartesianQueryCandidateMatch : cartesianQueryCandidateMatches) {
			List<IToken> cartesianQueryCandidate = cartesianQueryCandidateMatch.groupTokens(0);

			// The group 0 indices give the position of the first table name in the same token
			// list, and the context checks walk from there.
			if (isCartesianQueryInFromClause(cartesianQueryCandidateMatch.groupIndices(0), tokens)) {
				buildFinding("Avoid cartesian query " + buildDisplayStringFromTokens(cartesianQueryCandidate),
						buildLocation().forTokens(cartesianQueryCandidate))
				.createAndStore();
			}
		}
	}

	private static boolean isCartesianQueryInFromClause(List<Integer> groupIndices, List<IToken> tokens) {
		// Searches the whole statement, not only the match: one CROSS JOIN anywhere turns off the
		// argument-list exclusion for every match in the statement.
		boolean hasCrossJoin = TokenStreamUtils.contains(tokens, CROSS_JOIN);

		if (!hasCrossJoin && isMatchPartOfParameterList(groupIndices, tokens)) {
			return false;
		}

		return isMatchInFromClause(groupIndices, tokens);
	}

	private static boolean isMatchPartOfParameterList(List<Integer> groupIndices, List<IToken> tokens) {
		// Detects a call such as `f(a, b)`, where the match starts at a, an LPAREN comes before it
		// and the identifier f before that. Requiring startIndex > 1 keeps both lookbacks inside
		// the list.
		int startIndex = groupIndices.getFirst();
		return startIndex > 1
				&& tokens.get(startIndex - 1).getType() == LPAREN
				&& tokens.get(startIndex - 2).getType() == IDENTIFIER;
	}

	private static boolean isMatchInFromClause(List<Integer> groupIndices, List<IToken> tokens) {
		// Walks backwards from the first matched token, and the nearest FROM wins. Meeting SELECT
		// or WHERE first means the list belongs to a select list or a condition: `SELECT a, b FROM
		// t` stops at SELECT and yields false. Reaching the statement start without meeting any of
		// them also yields false.
		for (int i = groupIndices.getFirst(); i >= 0; --i) {
			ETokenType tokenType = tokens.get(i).getType();
			if (tokenType == FROM) {
				return true;
			}

			if (tokenType == SELECT || tokenType == WHERE) {
				return false;
			}
		}

		return false;
	}

	// Wraps the tokens in backticks, giving for instance `a, b CROSS JOIN c`.
	private static String buildDisplayStringFromTokens(List<IToken> queryTokens) {
		StringBuilder builder = new StringBuilder("`");
		for (IToken queryToken : queryTokens) {
			builder.append(buildOperatorDisplayPart(queryToken));
		}
		return builder.append("`").toString();
	}

	// Adds spacing only around operators: a comma gets a space after it, CROSS JOIN gets a space
	// on both sides, and every other token text is appended unchanged.
	private static String buildOperatorDisplayPart(IToken operator) {
		return switch (operator.getType()) {
			case COMMA -> operator.getText() + " ";
			case CROSS_JOIN -> " " + operator.getText() + " ";
			default -> operator.getText();
		};
	}

}
