package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ConnectedEntityCollector;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

/** Finds multiple statements in a single line. */
@Check(id = "cqse-multiple-statements-per-line", languages = { ELanguage.JAVA, ELanguage.ADA, ELanguage.CS,
		ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.PLSQL, ELanguage.JAVASCRIPT, ELanguage.PYTHON,
		ELanguage.DELPHI, ELanguage.MATLAB, ELanguage.FORTRAN, ELanguage.IEC61131, ELanguage.XTEND, ELanguage.OCAML,
		ELanguage.TSQL, ELanguage.GROOVY, ELanguage.PHP, ELanguage.SQLSCRIPT, ELanguage.OPEN_CL, ELanguage.RUST,
		ELanguage.VB, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.OSCRIPT, ELanguage.COBOL, ELanguage.KOTLIN,
		ELanguage.LINE, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.ESQL, ELanguage.GO }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MultipleStatementsPerLineCheck extends CheckImplementationBase {

	/** Token types of PLSQL aggregate functions. */
	private static final EnumSet<ETokenType> PLSQL_AGGREGATE_FUNCTIONS = EnumSet.of(ETokenType.AVG, ETokenType.COLLECT,
			ETokenType.COUNT, ETokenType.MAX, ETokenType.MIN, ETokenType.STDDEV, ETokenType.SUM, ETokenType.VARIANCE);
	private static final String FINDING_MESSAGE = "Multiple statements in single line";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Statements and attributes are grouped and checked separately, so a statement and an
		// attribute on one line are never paired by these two passes.
		analyzeConnectedEntityGroupsByType(EShallowEntityType.STATEMENT,
				MultipleStatementsPerLineCheck::isBlockForCaseStatement);
		analyzeConnectedEntityGroupsByType(EShallowEntityType.ATTRIBUTE,
				MultipleStatementsPerLineCheck::isEnumLiteral);
		// Catches a block opener followed by its first child on the same line, e.g. "{ a();" at
		// the start of a line.
		analyzeBlockStatements();
	}

	/** Filters out enum literals, which are not analyzed. */
	private static boolean isEnumLiteral(ShallowEntity statement) {
		// Returns true for everything except enum literals, so several literals on one line are
		// never reported. The name reads as the opposite of what is returned.
		return !"enum literal".equals(statement.getSubtype());
	}

	/** Filters switch-case "scopes" */
	private static boolean isBlockForCaseStatement(ShallowEntity statement) {
		// Returns false for the anonymous block directly under a switch, so it is left out of the
		// statement groups. The name reads as the opposite of what is returned.
		return !("anonymous block".equals(statement.getSubtype()) && statement.getParent() != null
				&& "switch".equals(statement.getParent().getSubtype()));
	}

	private void analyzeConnectedEntityGroupsByType(EShallowEntityType entityType,
			Predicate<ShallowEntity> statementSelector) throws CheckException {
		// Only completed entities accepted by the selector join a group, so half-parsed statements
		// are never compared.
		ConnectedEntityCollector collector = new ConnectedEntityCollector(entityType,
				statement -> statement.isCompleted() && statementSelector.test(statement));

		for (List<ShallowEntity> connectedStatementGroup : collector
				.getConnectedGroups(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED))) {
			analyzeConnectedEntityGroup(connectedStatementGroup);
		}
	}

	private void analyzeConnectedEntityGroup(List<ShallowEntity> primitiveStatements) {
		Set<Integer> reportedLines = new HashSet<>();
		// Compares each neighbouring pair of the group. Groups with fewer than two statements
		// produce no pairs and no findings.
		for (int i = 1; i < primitiveStatements.size(); i++) {
			ShallowEntity statement1 = primitiveStatements.get(i - 1);
			ShallowEntity statement2 = primitiveStatements.get(i);

			// A pair is reported only when the second statement starts on or before the line where
			// the first ends. A first statement that is continued by the second, such as an if
			// followed by its else, never counts.
			if (statement2.getStartLine() > statement1.getEndLine() || statement1.isContinued()
					|| ignoreConsecutiveStatements(statement1, statement2)) {
				continue;
			}

			int lineNumber = statement2.getStartLine();
			// Several pairs in one group can share a start line, e.g. "a; b; c;" yields two pairs
			// on one line. The set keeps this to one finding per line and group.
			if (reportedLines.add(lineNumber)) {
				buildFinding(FINDING_MESSAGE, buildLocation().forLine(lineNumber)).createAndStore();
			}
		}
	}

	private void analyzeBlockStatements() throws CheckException {
		// Empty entities and entities containing macro tokens are dropped before the block check,
		// so macro-expanded blocks are never reported here.
		List<ShallowEntity> blockEntities = filterMacros(
				new ShallowEntityTraversalUtils.CollectingVisitorBase() {

					/** {@inheritDoc} */
					@Override
					protected boolean collect(ShallowEntity entity) {
						return isRelevantBlockEntity(entity);
					}
				}.apply(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED)));

		for (ShallowEntity blockEntity : blockEntities) {
			// Reached only for entities with children, so index 0 exists. A block whose first
			// child starts on a later line, as in "if (x) {" followed by a newline, is the normal
			// layout and is never reported.
			if (blockEntity.getStartLine() != blockEntity.getChildren().get(0).getStartLine()) {
				continue;
			}
			if (ignoreConsecutiveStatements(blockEntity, blockEntity.getChildren().get(0))) {
				continue;
			}
			if (ignoreCommonBlockPattern(blockEntity)) {
				continue;
			}
			buildFinding(FINDING_MESSAGE, buildLocation().forLine(blockEntity.getStartLine())).createAndStore();
		}
	}

	/**
	 * Checks whether the shallow entity is a block opener ('{') at the beginning
	 * of a statement.
	 */
	private boolean isRelevantBlockEntity(ShallowEntity entity) {
		// The last condition ensures that the token before the first child is an LBRACE.
		if (entity.getType() != EShallowEntityType.STATEMENT || !entity.hasChildren()
				|| entity.getAllTokensOfFile().get(entity.getChildren().get(0).getStartTokenIndex() - 1)
						.getType() != ETokenType.LBRACE) {
			return false;
		}
		if (!context.getLanguage().isCppOrObjectiveCpp()) {
			return true;
		}
		// Blocks preceded by an identifier (e.g. C structs and enums) are exempted.
		int expectedIdentifierPosition = entity.getChildren().get(0).getStartTokenIndex() - 2;
		// Bounds check so blocks at the very start of the token stream do not index out of range.
		if (expectedIdentifierPosition >= 0 && expectedIdentifierPosition < entity.getAllTokensOfFile().size()
				&& entity.getAllTokensOfFile().get(expectedIdentifierPosition).getType() == ETokenType.IDENTIFIER) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the shallow entity or one of its parents is a nodejs
	 * module.exports statement.
	 */
	private boolean isPartOfJavascriptExportStatement(ShallowEntity entity) {
		if (context.getLanguage() != ELanguage.JAVASCRIPT) {
			return false;
		}
		while (entity != null) {
			// Walks up to the root, so any block nested anywhere inside a module.exports statement
			// is exempt.
			if (entity.getType() == EShallowEntityType.STATEMENT && entity.getSubtype().equals("nodejs module.exports")) {
				return true;
			}
			entity = entity.getParent();
		}
		return false;
	}

	private boolean ignoreCommonBlockPattern(ShallowEntity blockEntity) {
		if (isPartOfJavascriptExportStatement(blockEntity)) {
			return true;
		}
		ELanguage language = TokenStreamUtils.getLanguage(blockEntity.includedTokens());
		if (language == ELanguage.SWIFT) {
			// In Swift, only a guard whose first child is a simple statement is exempt. Every
			// other Swift block on one line is reported.
			return "guard".equals(blockEntity.getSubtype())
					&& "simple statement".equals(blockEntity.getChildren().get(0).getSubtype());
		}
		if (language == ELanguage.GROOVY) {
			// As in the C++ case, this index is bounds checked. A Groovy block preceded by an
			// identifier, such as a closure passed to a named call, is ignored.
			return blockEntity.getChildren().get(0).getStartTokenIndex() >= 2 && blockEntity.getAllTokensOfFile()
					.get(blockEntity.getChildren().get(0).getStartTokenIndex() - 2).getType() == ETokenType.IDENTIFIER;
		}
		if (language == ELanguage.RUST) {
			return isSingleExpressionRustBlock(blockEntity) || isRustMatchExpression(blockEntity)
					|| isSingleLineIfElseChain(blockEntity) || isNestedAnonymousBlock(blockEntity);
		}
		return false;
	}

	/**
	 * Returns whether the given block entity is a single-line Rust block containing
	 * exactly one expression (e.g. {@code { atomic.reset() }}).
	 */
	private static boolean isSingleExpressionRustBlock(ShallowEntity blockEntity) {
		return blockEntity.getChildren().size() == 1 && blockEntity.getStartLine() == blockEntity.getEndLine();
	}

	/**
	 * Returns whether the given block entity is a Rust match expression body
	 * (e.g. {@code { ... }} in {@code match x { ... }}).
	 */
	private static boolean isRustMatchExpression(ShallowEntity blockEntity) {
		return "match".equals(blockEntity.getSubtype());
	}

	/**
	 * Returns whether the given block entity is on a single line and all its
	 * children are if/else/if-let/else-if statements.
	 */
	private static boolean isSingleLineIfElseChain(ShallowEntity blockEntity) {
		if (blockEntity.getStartLine() != blockEntity.getEndLine()) {
			return false;
		}
		for (ShallowEntity child : blockEntity.getChildren()) {
			String subtype = child.getSubtype();
			if (!"if".equals(subtype) && !"else".equals(subtype)
					&& !"if let".equals(subtype) && !"else if".equals(subtype)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the given block entity is an anonymous block that has
	 * exactly one child.
	 */
	private static boolean isNestedAnonymousBlock(ShallowEntity blockEntity) {
		return "anonymous block".equals(blockEntity.getSubtype())
				&& blockEntity.getChildren().size() == 1;
	}

	/**
	 * Returns <code>true</code> if it is allowed by coding guidelines that the two
	 * given statements are in the same line.
	 */
	protected boolean ignoreConsecutiveStatements(ShallowEntity statement1, ShallowEntity statement2) {
		// Empty statements are ignored
		if (statement1.isEmpty()) {
			return true;
		}

		UnmodifiableList<IToken> includedTokens1 = statement1.includedTokens();
		// Statements whose language cannot be determined from their tokens are never reported.
		ELanguage language = TokenStreamUtils.getLanguage(includedTokens1);
		if (language == null) {
			return true;
		}

		UnmodifiableList<IToken> includedTokens2 = statement2.includedTokens();
		return shouldStatementBeIgnored(statement1, statement2, language, includedTokens1, includedTokens2);

	}

	private boolean shouldStatementBeIgnored(ShallowEntity statement1, ShallowEntity statement2, ELanguage language,
			UnmodifiableList<IToken> includedTokens1, UnmodifiableList<IToken> includedTokens2) {
		// This is checked first for every language. A first statement with children pairs with a
		// later statement only if that statement is one of its own children.
		if (belongsToDifferentBlocks(statement1, statement2)) {
			return true;
		}

		switch (language) {
		case ADA:
		case COBOL:
			return isWhenStatement(statement1);
		case PLSQL:
			return isCommaSeparatedListPLSQL(statement1, statement2, includedTokens1, includedTokens2);
		case KOTLIN:
			return isKotlinConstructorParameter(statement1, statement2, includedTokens1);
		case ABAP:
			// This check still returns false here, so ABAP pairs are reported normally. The log
			// entry only records the misuse.
			LogManager.getLogger().error(
					"MultipleStatementsPerLineCheck called for ABAP file. Should use the AbapMultipleStatementsPerLineCheck instead. "
							+ context.getUniformPath());
			return false;
		case CPP:
		case CPP_MS_CLI:
		case C:
		case OBJECTIVE_CPP:
		case OBJECTIVE_C:
			return isEmptyStatement(statement1, statement2) || isMacroGeneratedStatements(statement1, statement2);
		case RUST:
			return isEmptyStatement(statement1, statement2)
					|| isMacroGeneratedStatements(statement1, statement2)
					|| areBothMacroExpanded(statement1, statement2)
					|| isEmptyStatementAdjacentToMacroExpansion(statement1, statement2)
					|| isRustConditionFragment(statement1, statement2)
					|| isRustStructOrUnionField(statement1)
					|| isRustBlockExpressionSubExpression(statement1, statement2)
					|| isRustBraceAdjacency(statement1);
		default:
			return false;
		}
	}

	/**
	 * Checks if the two given statements where generated by the same macro.
	 * Also covers the case when the two statements contain only macro arguments.
	 */
	private static boolean isMacroGeneratedStatements(ShallowEntity statement1, ShallowEntity statement2) {
		return (CollectionUtils.anyMatch(statement1.includedTokens(), CPreprocessor.IS_MACRO_TOKEN)
				|| CollectionUtils.anyMatch(statement2.includedTokens(), CPreprocessor.IS_MACRO_TOKEN))
				&& statement1.getStartOffset() == statement2.getStartOffset();
	}

	/** Checks if the two given statements both are macro expanded */
	private static boolean areBothMacroExpanded(ShallowEntity statement1, ShallowEntity statement2) {
		return CollectionUtils.anyMatch(statement1.includedTokens(), CPreprocessor.IS_MACRO_TOKEN)
				&& CollectionUtils.anyMatch(statement2.includedTokens(), CPreprocessor.IS_MACRO_TOKEN);
	}

	private static boolean isEmptyStatement(ShallowEntity statement1, ShallowEntity statement2) {
		// Either side being an empty statement is enough, so "a();;" is not reported.
		return statement2.getSubtype().equals("empty statement") || statement1.getSubtype().equals("empty statement");
	}

	/**
	 * Checks if one of the two statements is an empty statement and the other one
	 * was created from a macro expansion.
	 */
	private static boolean isEmptyStatementAdjacentToMacroExpansion(ShallowEntity statement1,
			ShallowEntity statement2) {
		if (statement1.getSubtype().equals("empty statement")) {
			return CollectionUtils.anyMatch(statement2.includedTokens(), CPreprocessor.IS_MACRO_TOKEN);
		}
		if (statement2.getSubtype().equals("empty statement")) {
			return CollectionUtils.anyMatch(statement1.includedTokens(), CPreprocessor.IS_MACRO_TOKEN);
		}
		return false;
	}

	/**
	 * Returns whether the two statements are fragments of the condition of a Rust
	 * conditional block (if/while/for): either both start on the same line as
	 * their conditional parent, or the first statement is itself a conditional
	 * block starting on the same line as the second.
	 */
	private static boolean isRustConditionFragment(ShallowEntity statement1, ShallowEntity statement2) {
		ShallowEntity parent = statement1.getParent();
		// Both fragments must start on the parent's own line. Children on later lines of the same
		// if, while or for are still checked.
		if (parent != null && isRustConditionalBlock(parent)
				&& statement1.getStartLine() == parent.getStartLine()
				&& statement2.getStartLine() == parent.getStartLine()) {
			return true;
		}
		// Also handle the case where the first statement is itself the conditional
		// block and the second statement starts on the same line
		if (isRustConditionalBlock(statement1) && statement2.getStartLine() == statement1.getStartLine()) {
			return true;
		}
		return false;
	}

	private static boolean isRustConditionalBlock(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& ("if".equals(entity.getSubtype())
						|| "while".equals(entity.getSubtype())
						|| "for".equals(entity.getSubtype()));
	}

	/**
	 * In Rust, struct/union field declarations may appear on the same line. When
	 * a statement's parent is a struct or union block, consecutive fields are not
	 * "multiple statements per line".
	 */
	private static boolean isRustStructOrUnionField(ShallowEntity statement) {
		ShallowEntity parent = statement.getParent();
		return parent != null
				&& ("struct".equals(parent.getSubtype()) || "union".equals(parent.getSubtype()));
	}

	/**
	 * Rust block expressions (unsafe, async, const, try, loop) can be used as
	 * sub-expressions: {@code let x = unsafe { ... } }. They logically belong to
	 * the surrounding statement and should not be flagged as multiple statements
	 * per line.
	 */
	private static final Set<String> RUST_BLOCK_EXPRESSION_SUBTYPES =
			Set.of("unsafe block", "async block", "const block", "try block", "loop");

	private static boolean isRustBlockExpressionSubExpression(ShallowEntity statement1, ShallowEntity statement2) {
		// If statement1 is a block expression (unsafe, async, etc.) and its parent
		// shares the same start line, this is an inline construct like
		// let x = unsafe {...} and not multiple separate statements.
		if (statement1.getType() == EShallowEntityType.STATEMENT
				&& RUST_BLOCK_EXPRESSION_SUBTYPES.contains(statement1.getSubtype())) {
			ShallowEntity parent = statement1.getParent();
			if (parent == null) {
				return false;
			}
			// If the parent is a statement starting on the same line, the block
			// expression is a sub-expression of the parent
			if (parent.getType() == EShallowEntityType.STATEMENT) {
				// With a statement parent, only the start lines matter here, and statement2 is not
				// looked at.
				return statement1.getStartLine() == parent.getStartLine();
			}
			// If the other statement is not a child of the block expression, they
			// belong to different constructs
			return !statement1.getChildren().contains(statement2);
		}
		return false;
	}

	/**
	 * In Rust, a multi-line brace-delimited statement (match arm, closure,
	 * async block, etc.) can be followed on the same line by another statement
	 * because the closing {@code }} serves as the terminator.
	 *
	 * @return {@code true} if the statement spans multiple lines and its last
	 *         token is a closing brace.
	 */
	private static boolean isRustBraceAdjacency(ShallowEntity statement) {
		// A single-line statement ending in a brace is not exempt, so "{ a } b;" on one line is
		// still reported.
		if (statement.getStartLine() == statement.getEndLine()) {
			return false;
		}
		UnmodifiableList<IToken> tokens = statement.includedTokens();
		// Guards the last-token lookup against a statement with no tokens.
		if (tokens.isEmpty()) {
			return false;
		}
		return tokens.get(tokens.size() - 1).getType() == ETokenType.RBRACE;
	}

	private static List<ShallowEntity> filterMacros(List<ShallowEntity> statements) {
		return statements.stream().filter(statement -> !statement.isEmpty())
				.filter(statement -> !CollectionUtils.anyMatch(statement.includedTokens(), CPreprocessor.IS_MACRO_TOKEN))
				.toList();
	}

	private static boolean isWhenStatement(ShallowEntity statement1) {
		return "when".equals(statement1.getSubtype());
	}

	private static boolean isKotlinConstructorParameter(ShallowEntity statement1, ShallowEntity statement2,
			UnmodifiableList<IToken> includedTokens1) {
		return statement1.getType() == EShallowEntityType.ATTRIBUTE
				&& statement2.getType() == EShallowEntityType.ATTRIBUTE
				&& TokenStreamUtils.endsWith(includedTokens1, new ETokenType[] { ETokenType.COMMA });
	}

	private static boolean belongsToDifferentBlocks(ShallowEntity statement1, ShallowEntity statement2) {
		// Any entity with children whose children do not include statement2 is treated as a
		// separate block.
		return statement1.hasChildren() && (!statement1.getChildren().contains(statement2));
	}

	/**
	 * Checks whether both statements are PLSQL variables in a comma-separated
	 * list, where the second one starts with an identifier or an aggregate
	 * function.
	 */
	private static boolean isCommaSeparatedListPLSQL(ShallowEntity statement1, ShallowEntity statement2,
			UnmodifiableList<IToken> includedTokens1, UnmodifiableList<IToken> includedTokens2) {
		return statement1.getSubtype().equals("variable") && statement2.getSubtype().equals("variable")
				&& TokenStreamUtils.endsWith(includedTokens1, new ETokenType[] { ETokenType.COMMA })
				&& isPlsqlListElement(includedTokens2);
	}

	private static boolean isPlsqlListElement(List<IToken> tokens) {
		// Assumes statement2 has at least one token. An aggregate function such as COUNT can also
		// start a list element.
		var firstTokenType = tokens.get(0).getType();
		return firstTokenType == ETokenType.IDENTIFIER || PLSQL_AGGREGATE_FUNCTIONS.contains(firstTokenType);
	}
}
