package eu.galriro.check.java;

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
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * Highlights local variable declarations that occur too early, i.e. if there are statements in between the
 * declaration and the first use of the variable that contain a return or throw statement. The finding is
 * reported at the variable declaration.
 */
@Check(id = "java:S1941", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class VariableDeclarationScopeCheck extends CheckImplementationBase {

	/** Compound statements which contain other statements. */
	private static final Set<String> COMPOUND_STATEMENT_SUBTYPES = Set.of("if", "else if", "else", "for", "while",
			"do", "try", "catch", "finally", "switch", "synchronized", "lambda", "block");

	/** Group number in {@link #POTENTIAL_USAGE_PATTERN}. */
	private static final int MATCH_GROUP = 0;

	/**
	 * Pattern for finding potential usages of variables. This will also find fully qualified identifiers
	 * unless directly preceded by a dot.
	 */
	private static final TokenPattern POTENTIAL_USAGE_PATTERN = TokenPattern.of().notPrecededBy(ETokenType.DOT)
			.sequence(ETokenType.IDENTIFIER).group(MATCH_GROUP);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Each method's direct children are its body statements, so every method body is treated
		// as one top-level block.
		ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD)
				.forEach(method -> analyzeBlock(method.getChildren()));
	}

	/**
	 * Analyze the given list of statements. Performs a scan for variable declarations and compound statements
	 * in the block and subsequently analyzes them. This method is initiated with the body of functions.
	 */
	private void analyzeBlock(List<ShallowEntity> statements) {
		if (statements.isEmpty()) {
			return;
		}

		// Every statement is visited so that each declaration is compared only against the
		// statements that follow it in the same block.
		IntStream.range(0, statements.size()).forEach(i -> analyzeMovingWindow(statements, i));
	}

	/**
	 * Analyze the current statement at an offset of i. If the current statement is a local variable
	 * declaration, find violation with any subsequent statements in scope. If the current statement is a
	 * compound statement like if-else or try-catch, run analyzeBlock on the children.
	 */
	private void analyzeMovingWindow(List<ShallowEntity> statements, int i) {
		ShallowEntity currentStatement = statements.get(i);

		if (currentStatement.getType() == EShallowEntityType.STATEMENT
				&& "local variable".equals(currentStatement.getSubtype())) {
			// Only later siblings are passed. A declaration that is the last statement of its
			// block gets an empty list, finds no usage and is never reported.
			processVariableDeclaration(currentStatement, statements.subList(i + 1, statements.size()));
		}

		// Recursing here means a declaration inside a nested block is judged only against its own
		// siblings, never against statements of the enclosing block.
		if (COMPOUND_STATEMENT_SUBTYPES.contains(currentStatement.getSubtype())) {
			analyzeBlock(currentStatement.getChildren());
		}
	}

	/**
	 * Analyze if the declaration of the variable in the given {@link ShallowEntity} conflicts with a
	 * {@code return} or {@code throw} statement that is in scope of the variable.
	 */
	private void processVariableDeclaration(ShallowEntity declaration, List<ShallowEntity> subsequentStatements) {
		// findFirst limits this to one finding per declaration. For "int a, b;" only the first
		// offending name is reported.
		LanguageFeatureParser.JAVA.getVariableNamesFromTokens(declaration.ownStartTokens()).stream()
				.map(IToken::getText)
				.filter(variableName -> isViolation(declaration, variableName, subsequentStatements)).findFirst()
				.ifPresent(violatedVariableName -> reportFinding(declaration, violatedVariableName));
	}

	/**
	 * Checks if there exists a path from the declaration of the variable in the given {@link ShallowEntity}
	 * to the first occurrence of a {@code return} or {@code throw} statement, which does not go through a
	 * usage of the variable in the given {@code variableName}.
	 */
	private static boolean isViolation(ShallowEntity declaration, String variableName,
			List<ShallowEntity> statements) {
		// Lines are compared at the level of the sibling statement that contains the match, not
		// the matching entity itself. If "if (c) return;" starts on line 12 and the first use is
		// on line 15, 12 < 15 is a violation. If the return and the use sit in the same if
		// starting on line 12, 12 < 12 is not.
		OptionalInt earliestUsageLine = findFirstMatchingLineOfScope(declaration.getParent(), statements,
				entity -> isVariableUsedIn(entity, variableName));

		// If there is no occurrence of the variable in the scope of the declaration, we will not attempt
		// to resolve any violations, since this is the responsibility of other checks.
		if (earliestUsageLine.isEmpty()) {
			return false;
		}

		OptionalInt earliestBreakingLine = findFirstMatchingLineOfScope(declaration.getParent(), statements,
				VariableDeclarationScopeCheck::isBreakingStatement);

		// Without any breaking statement in scope, there is nothing to report
		if (earliestBreakingLine.isEmpty()) {
			return false;
		}
		return earliestBreakingLine.getAsInt() < earliestUsageLine.getAsInt();
	}

	/**
	 * Checks if the variable with the given {@code variableName} is used in the AST with root
	 * {@code entity}.
	 */
	private static boolean isVariableUsedIn(ShallowEntity entity, String variableName) {
		// A match is any identifier with the same text that is not directly after a dot, so
		// shadowing locals or same-named types also count as a usage.
		return POTENTIAL_USAGE_PATTERN.findNonOverlappingMatches(entity.ownStartTokens()).stream()
				.anyMatch(match -> match.groupString(MATCH_GROUP).equals(variableName));
	}

	/**
	 * Finds the first {@link ShallowEntity} in the given list of {@code statements} and their children which
	 * fulfills the condition of given {@link Predicate} {@code predicate}. Returns the line of the topmost
	 * parent of the resulting {@link ShallowEntity}, as {@link ShallowEntity} only store their own start line
	 * which might not be the first line of the statement. The method getTopmostParent ensures that the line
	 * returned is the first line of the relevant statement.
	 */
	private static OptionalInt findFirstMatchingLineOfScope(@Nullable ShallowEntity parent,
			List<ShallowEntity> statements, Predicate<ShallowEntity> predicate) {
		// This takes the first match in traversal order, not the smallest line. It yields the
		// earliest statement only because matches are mapped to siblings that appear in source
		// order.
		return ShallowEntityTraversalUtils.getAllEntities(statements).stream().filter(predicate)
				.map(entity -> getTopmostParent(entity, parent)).mapToInt(ShallowEntity::getStartLine).findFirst();
	}

	/**
	 * Walks up the parent chain until it reaches the entity which has {@code parent} as its parent and
	 * returns this entity. If {@code parent} is {@code null}, returns the root of the tree instead.
	 */
	private static ShallowEntity getTopmostParent(ShallowEntity entity, @Nullable ShallowEntity parent) {
		// If the entity is already a direct child of parent, the loop body never runs and the
		// entity itself is returned.
		ShallowEntity topmostParent = entity;
		for (ShallowEntity currentEntity = entity.getParent(); currentEntity != null
				&& !Objects.equals(parent, currentEntity); currentEntity = currentEntity.getParent()) {
			topmostParent = currentEntity;
		}

		return topmostParent;
	}

	/**
	 * Return true if the {@link ShallowEntity} represents a statement which breaks the execution path, i.e. a
	 * return or throw statement.
	 */
	private static boolean isBreakingStatement(ShallowEntity statement) {
		boolean isStatement = statement.getType() == EShallowEntityType.STATEMENT;
		// Only return and throw count. break, continue and yield do not end the path for this
		// check.
		boolean isSimpleStatement = isStatement && "simple statement".equals(statement.getSubtype());
		if (isSimpleStatement) {
			String name = statement.getName();
			return "return".equals(name) || "throw".equals(name);
		}

		return false;
	}

	/** Creates and stores a finding for the given declaration and variable. */
	private void reportFinding(ShallowEntity declaration, String variableName) {
		String message = "Move the declaration of \"" + variableName + "\" closer to the code that uses it";
		buildFinding(message, buildLocation().forEntity(declaration)).createAndStore();
	}

}
