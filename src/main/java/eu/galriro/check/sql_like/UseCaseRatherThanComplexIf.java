/*
 * Reports IF chains that have more alternative branches than maxAlternatives allows. Each sibling
 * list is walked in order, with local state for the open chain: its collected tokens, its counted
 * ELSIF and ELSE branches, and the variable tested by the opening IF. A chain is evaluated when a
 * new IF, an ELSE, a non-branch entity or the end of the list closes it. Children are handled by a
 * recursive call that starts with fresh state.
 */
package eu.galriro.check.sql_like;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

@Check(id = "cqse-use-case-rather-than-complex-if", languages = {
		ELanguage.PLSQL, ELanguage.ESQL }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UseCaseRatherThanComplexIf extends CheckImplementationBase {

	// With the default of 1, IF x = 1 ... ELSIF x = 2 ... ELSE gives 1 + 1 = 2 alternatives and is
	// reported, while IF ... ELSE is not.
	@CheckOption(name = "Use `CASE` Instead of Complex `IFELSE` Blocks: Maximum `ELSIF`/`ELSE` alternatives", description = "Maximum number of alternative branches (`ELSIF` and `ELSE` blocks) allowed in an `IF` statement.")
	private int maxAlternatives = 1;

	@Override
	public void execute() throws CheckException {
		processEntities(context.getAbstractSyntaxTree(getCodeViewOption()));
	}

	private void processEntities(List<ShallowEntity> entities) {
		boolean inIfStatement = false;
		List<IToken> ifStatementTokens = new ArrayList<>();
		int numberOfElseIf = 0;
		int numberOfElse = 0;
		String currentVariableInCondition = "";

		for (ShallowEntity entity : entities) {
			switch (entity.getSubtype()) {
			case "if" -> {
				checkIfCompliant(ifStatementTokens, numberOfElseIf, numberOfElse, inIfStatement);
				ifStatementTokens = new ArrayList<>(entity.includedTokens());
				numberOfElseIf = 0;
				numberOfElse = 0;
				currentVariableInCondition = extractCheckedVariableName(entity);
				inIfStatement = true;
			}
			case "elseif", "elsif", "else if", "elif" -> {
				// Only branches that test the same variable as the IF are counted, so ELSIF y = 2
				// after IF x = 1 adds its tokens but no alternative.
				if (currentVariableInCondition.equals(extractCheckedVariableName(entity))) {
					numberOfElseIf++;
				}
				ifStatementTokens.addAll(entity.includedTokens());
			}
			case "else" -> {
				numberOfElse++;
				ifStatementTokens.addAll(entity.includedTokens());
				// ELSE ends the chain, so it is evaluated here; clearing inIfStatement keeps the
				// next entity or the end of the list from reporting it again.
				checkIfCompliant(ifStatementTokens, numberOfElseIf, numberOfElse, true);
				inIfStatement = false;
				currentVariableInCondition = "";
			}
			default -> {
				checkIfCompliant(ifStatementTokens, numberOfElseIf, numberOfElse, inIfStatement);
				inIfStatement = false;
				numberOfElseIf = 0;
				numberOfElse = 0;
			}
			}

			processEntities(entity.getChildren());
		}

		checkIfCompliant(ifStatementTokens, numberOfElseIf, numberOfElse, inIfStatement);
	}

	private String extractCheckedVariableName(ShallowEntity entity) {
		List<IToken> ownStartTokens = entity.ownStartTokens();
		// Takes the token after the IF/ELSIF keyword and appends a DOT-joined field when one is
		// present, e.g. IF rec.status = 1 gives rec.status; this expects at least two start
		// tokens.
		String variableName = ownStartTokens.get(1).getText();

		if (ownStartTokens.size() > 3 && ETokenType.DOT == ownStartTokens.get(2).getType()) {
			variableName += "." + ownStartTokens.get(3).getText();
		}
		return variableName;
	}

	private void checkIfCompliant(List<IToken> ifStatementTokens, int numberOfElseIf, int numberOfElse,
			boolean inIfStatement) {
		if (!inIfStatement) {
			return;
		}

		int alternatives = numberOfElseIf + numberOfElse;
		if (alternatives > maxAlternatives) {
			createFinding(ifStatementTokens);
		}
	}

	private void createFinding(List<IToken> ifStatementTokens) {
		buildFinding("Prefer `CASE` over complex `IF` constructs", buildLocation().forTokens(ifStatementTokens))
				.createAndStore();
	}
}
