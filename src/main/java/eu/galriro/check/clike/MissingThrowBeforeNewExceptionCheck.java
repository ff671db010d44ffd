/*
 * Flags Java, C# and Objective-C/C++ statements that create an exception object without throwing
 * it. execute collects every statement entity from the shallow syntax tree and drops those that
 * are lambda or block expressions or sit inside a switch expression. It hands each remaining
 * statement to processEntity, which matches the static token pattern against the statement's own
 * start tokens. A match stores a finding at the statement's start line.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Reports statements that create a new exception without throwing it.
 */
@Check(id = "cqse-missing-throw-before-new-exception", languages = { ELanguage.JAVA, ELanguage.CS,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, // 
parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingThrowBeforeNewExceptionCheck extends CheckImplementationBase {

	/** Defines the target pattern. */
	private static final TokenPattern EXCEPTION_CREATION_PATTERN = TokenPattern.of()

			.notPrecededBy(ETokenType.RETURN)

			.sequence(ETokenType.NEW).repeated(ETokenType.IDENTIFIER, ETokenType.DOT).regex("Exception")

			.sequence(ETokenType.LPAREN).skipTo(ETokenType.RPAREN).notFollowedBy(ETokenType.DOT);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {

			// Statements inside lambdas, block expressions and switch expressions are left
			// unchecked.
			if (!"lambda expression".equals(statement.getSubtype())
					&& !"block expression".equals(statement.getSubtype())
					&& !isInsideSwitchExpression(statement)) {
				processEntity(statement);
			}
		}
	}

	/** Returns whether the statement is nested inside a switch expression. */
	private static boolean isInsideSwitchExpression(ShallowEntity statement) {
		// Walks every ancestor up to the root, so a switch expression at any depth excludes the
		// statement, not only a direct parent.
		ShallowEntity parent = statement.getParent();
		while (parent != null) {
			if ("switch expression".equals(parent.getSubtype())) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/** Processes current entity, without following edges. */
	private void processEntity(ShallowEntity entity) {

		UnmodifiableList<IToken> statementStartTokens = entity.ownStartTokens();

		// The match is anchored at the first token, so a creation later in the statement is not
		// matched; null means no match.
		TokenPatternMatch sequenceMatch = EXCEPTION_CREATION_PATTERN.matchAtStartOf(statementStartTokens);
		if (sequenceMatch != null) {
			// The anchored match puts NEW at index 0, so index 1 is the first name token after it.
			buildFinding("Keyword `throw` is missing before `new " + statementStartTokens.get(1).getText() + "`",
					buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

}
