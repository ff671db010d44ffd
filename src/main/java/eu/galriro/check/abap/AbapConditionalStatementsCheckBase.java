package eu.galriro.check.abap;

import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class of checks on the conditions of ABAP statements: those of IF, ELSEIF, WHILE and CHECK, and the operands
 * of the WHEN branches of CASE. Each condition (the tokens after the keyword, without the dot) for which
 * {@link #checkCondition(List)} is true gets a finding through {@link #buildFinding(List)}.
 */
public abstract class AbapConditionalStatementsCheckBase extends CheckImplementationBase {

	/** The subtypes of the statements with a condition. */
	private static final Set<String> CONDITIONAL_SUBTYPES = Set.of("if", "elseif", "while", "check");

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT)) {
			// WHEN branches are not in this set; they are reached only through the CASE statement
			// before them.
			if (CONDITIONAL_SUBTYPES.contains(statement.getSubtype())) {
				checkConditionOf(statement);
			} else if ("case".equals(statement.getSubtype())) {
				checkCaseWhenStatements(statement);
			}
		}
	}

	/** Checks the WHEN branches that follow the given CASE statement. */
	protected void checkCaseWhenStatements(ShallowEntity caseEntity) {
		ShallowEntity branch = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(caseEntity);
		// The walk stops at the first sibling that is not a WHEN branch, or when there are no more
		// siblings.
		while (branch != null && "when".equals(branch.getSubtype())) {
			checkConditionOf(branch);
			branch = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(branch);
		}
	}

	/** Checks the condition of the statement and reports it if needed. */
	private void checkConditionOf(ShallowEntity statement) {
		// Starting at index 1 skips the keyword. For example, "IF a = b." gives the condition "a",
		// "=", "b". An empty condition never reaches checkCondition.
		List<IToken> condition = TokenStreamUtils.tokensFromTo(statement.ownStartTokens(), 1, ETokenType.DOT);
		if (!condition.isEmpty() && checkCondition(condition)) {
			buildFinding(condition);
		}
	}

	/** Returns whether the condition tokens violate the rule of the check. */
	protected abstract boolean checkCondition(List<IToken> conditionTokens);

	/** Creates the finding for the given condition tokens. */
	abstract void buildFinding(List<IToken> tokens);
}
