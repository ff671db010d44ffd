package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.assertion.CCSMAssert;

/**
 * Reports selection and iteration statements (if, else, for, while, do) whose
 * bodies are not enclosed in braces. A list of keywords can be configured for
 * which a single statement without braces on the same line is allowed.
 */
@Check(id = "cqse-selection-and-iteration-compound-body", languages = { ELanguage.ADA, ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.XTEND,
		ELanguage.PHP, ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.GROOVY, ELanguage.DELPHI, ELanguage.OSCRIPT,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SelectionAndIterationCompoundBodyCheck extends CheckImplementationBase {

	/**
	 * Keywords specified by user to allow missing braces for these statements
	 * within the body of the conditional/loop.
	 */
	@CheckOption(name = "Allow missing braces for these statements within the body of the conditional/loop", // 
			description = "Define keywords that allow conditional statements and loops without braces "
					+ "if they follow on the same line. If no keywords are specified, any missing braces "
					+ "for conditionals and loops will be reported. "
					+ "Specify keywords separated by commas. E.g. \"return,break\".") // 
	private Set<String> allowedKeywordsInIfs = new HashSet<>();

	private static final Set<ETokenType> NEGATIVE_START_SET = EnumSet.of(ETokenType.LPAREN, ETokenType.IDENTIFIER);

	@Override
	public void execute() throws CheckException {

		// Only statements are visited, and of these only if-conditions and loops go on.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if (!SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES.contains(statement.getSubtype())
					&& !SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(statement.getSubtype())) {
				continue;
			}
			processEntity(statement);
		}
	}

	/**
	 * Analyzes specified entity for a body that is not enclosed in braces.
	 */
	private void processEntity(ShallowEntity entity) {

		// skip empty loops & if expressions
		if (!entity.hasChildren()) {
			return;
		}
		// Consider only statements with curly braces.
		ShallowEntity firstEntity = entity.getChildren().get(0);
		// A META first child ends processing without a finding.
		if (firstEntity.getType() == EShallowEntityType.META) {
			return;
		}
		// If statement starts with missing braces then skip
		// to avoid highlighting findings for all recursive if statements.
		if (firstEntity.getRelativeStartTokenIndex() == 0) {
			return;
		}

		List<IToken> startTokens = entity.ownStartTokens();
		// Both getStatementName and checkLastTokenType read from this list, so it must not be
		// empty.
		CCSMAssert.isTrue(0 < startTokens.size(), "No tokens to check.");

		// Entities whose own tokens start with `(` or an identifier are never reported.
		if (NEGATIVE_START_SET.contains(startTokens.get(0).getType())) {
			return;
		}

		// if allowedKeywords in IF-THEN part are specified and there is only one in
		// we allow statements without braces for given keywords
		if (!allowedKeywordsInIfs.isEmpty() && entity.getChildren().size() == 1
				&& checkSpecifiedKeywords(firstEntity)) {
			return;
		}

		// A finding is raised only when the header's own tokens end in `)`, `else` or `do`, i.e.
		// the body follows directly without an opening brace among the start tokens.
		if (checkLastTokenType(startTokens, EnumSet.of(ETokenType.RPAREN, ETokenType.ELSE, ETokenType.DO))) {
			buildFinding(getStatementName(startTokens) + " statement without braces",
					buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

	/** Checks if last type of start tokens is in types */
	private static boolean checkLastTokenType(List<IToken> tokens, EnumSet<ETokenType> types) {
		// The list must not be empty.
		return types.contains(tokens.get(tokens.size() - 1).getType());
	}

	/**
	 * Returns whether the entity has no children, is named by an allowed keyword
	 * and lies on a single line together with its parent.
	 */
	private boolean checkSpecifiedKeywords(ShallowEntity entity) {
		return !entity.hasChildren() && allowedKeywordsInIfs.contains(entity.getName())
				&& isInSameLineAsParent(entity);
	}

	/**
	 * Checks that the node is all in one line and not spanning over multiple lines
	 */
	private static boolean isInSameLineAsParent(ShallowEntity entity) {
		// The child must start on the parent's line and also end on that line. A one-line child
		// below the header does not qualify.
		return entity.getParent().getStartLine() == entity.getStartLine()
				&& entity.getStartLine() == entity.getEndLine();
	}

	/**
	 * Returns conditional Keyword of the <code>tokens</code>. If token is an
	 * if-statement of an else clause i.e. 'else if', the keyword IF is returned
	 */
	private static String getStatementName(List<IToken> tokens) {

		IToken firstToken = tokens.get(0);
		if (tokens.size() > 1) {
			IToken secondToken = tokens.get(1);

			// For `else if (x) foo();` the message says "if statement without braces", not "else".
			if (firstToken.getType() == ETokenType.ELSE && secondToken.getType() == ETokenType.IF) {
				return secondToken.getText();
			}
		}
		return firstToken.getText();
	}

}
