/*
 * Reports PL/SQL and ESQL selects whose select list begins with a bare star. Candidates come from
 * two passes over the root entity: first the select statements or cursors returned by
 * SqlLikeCustomCheckUtils, then every STATEMENT entity of subtype "select". A star select is
 * exempt when one of its INTO targets is declared with ROWTYPE. The code finds that declaration by
 * walking back through the entities that precede the statement.
 */
package eu.galriro.check.sql_like;

import static eu.galriro.check.framework.scanner.ETokenType.ATTRIBUTE_INDICATOR;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.INTO;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.ROWTYPE;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.ATTRIBUTE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.METHOD;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.MODULE;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.TYPE;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Check(id = "cqse-no-select-star", languages = { ELanguage.PLSQL, ELanguage.ESQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoSelectStarCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> selectedEntities = SqlLikeCustomCheckUtils.selectStatementsOrCursorsPerformingSelect(context.getRootEntity(getCodeViewOption()));

		for (ShallowEntity entity : selectedEntities) {
			processEntity(entity);
		}

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(Collections.singletonList(context.getRootEntity(getCodeViewOption())), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// This is an exact, case-sensitive match on the parser's subtype string.
			if (statement.getSubtype().equals("select")) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) {

		List<IToken> tokens = SqlLikeCustomCheckUtils.extractSelect(entity);

		// Only SELECT directly followed by MULT counts, so SELECT t.* is not reported; the finding
		// points at the star, which sits at index 1.
		if (TokenStreamUtils.startsWith(tokens, SELECT, MULT)) {

			if (isSelectIntoRowtypeVariable(tokens, entity)) {
				return;
			}

			buildFinding("Usage of `SELECT * FROM xxx` should be avoided", buildLocation().forToken(tokens.get(1))).createAndStore();
		}
	}

	private static boolean isSelectIntoRowtypeVariable(List<IToken> tokens, ShallowEntity entity) {

		int intoIndex = TokenStreamUtils.firstTokenMatching(tokens, INTO);
		// Without an INTO clause there is no target variable to exempt.
		if (intoIndex == -1) {
			return false;
		}

		List<String> targetVariables = extractVariableNamesAfterIntoClause(tokens, intoIndex);
		if (targetVariables.isEmpty()) {
			return false;
		}

		return variablesAreDeclaredAsRowType(entity, targetVariables);
	}

	private static List<String> extractVariableNamesAfterIntoClause(List<IToken> tokens, int intoIndex) {

		// Targets run from just after INTO up to the first FROM found from intoIndex onward, or to
		// the end of the tokens when there is none.
		int fromIndex = TokenStreamUtils.firstTokenMatching(tokens, intoIndex, FROM);
		if (fromIndex == -1) {
			fromIndex = tokens.size();
		}
		List<IToken> tokensBetweenIntoAndFrom = tokens.subList(intoIndex + 1, fromIndex);

		// Commas inside parentheses do not split, and only the first token of each group is kept,
		// e.g. INTO r_emp, v_cnt FROM yields r_emp and v_cnt.
		List<List<IToken>> variableTokens = TokenStreamUtils.splitWithNesting(tokensBetweenIntoAndFrom, COMMA, LPAREN, RPAREN);
		List<String> variableNames = new ArrayList<>();

		for (List<IToken> group : variableTokens) {
			if (!group.isEmpty()) {
				variableNames.add(group.getFirst().getText());
			}
		}

		return variableNames;
	}

	private static boolean variablesAreDeclaredAsRowType(ShallowEntity entity, List<String> targetVariables) {

		// Collects ATTRIBUTE entities before the statement until none remain, a TYPE or MODULE is
		// reached, or a second METHOD is met; attributes seen up to that point are all kept.
		ShallowEntity current = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		List<ShallowEntity> attributesInBlock = new ArrayList<>();
		boolean hasSeenMethod = false;

		while (current != null && current.getType() != TYPE && current.getType() != MODULE) {
			if (current.getType() == METHOD) {
				if (hasSeenMethod) {
					break;
				}
				hasSeenMethod = true;
			}

			if (current.getType() == ATTRIBUTE) {
				attributesInBlock.add(current);
			}

			current = ShallowEntityTraversalUtils.getPreviousEntity(current);
		}

		// One ROWTYPE-declared target is enough to suppress the finding, even when other INTO
		// targets are declared differently.
		return attributesInBlock.stream().anyMatch(attribute -> targetVariables.stream().anyMatch(variable -> hasRowtypeInDeclaration(attribute, variable)));
	}

	private static boolean hasRowtypeInDeclaration(ShallowEntity varDeclaration, String variableName) {

		List<IToken> declarationTokens = varDeclaration.includedTokens();

		// The declaration must start with exactly the variable's text and have at least three
		// tokens; e.g. r_emp emp%ROWTYPE; qualifies for r_emp.
		if (declarationTokens.size() < 3 || !declarationTokens.getFirst().getText().equals(variableName)) {
			return false;
		}

		for (int i = 0; i < declarationTokens.size() - 1; i++) {
			if (i + 1 == declarationTokens.size()) {
				return false;
			}

			// Looks for an ATTRIBUTE_INDICATOR token directly followed by ROWTYPE anywhere in the
			// declaration.
			if (declarationTokens.get(i).getType() == ATTRIBUTE_INDICATOR && declarationTokens.get(i + 1).getType() == ROWTYPE) {
				return true;
			}
		}

		return false;
	}
}
