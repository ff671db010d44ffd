package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks that there are no assignments in scenarios usually associated with
 * bad practice.
 */
@Check(id = "cqse-bad-assignments", languages = { ELanguage.JAVA, ELanguage.XTEND,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class BadAssignmentsCheck extends CheckImplementationBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The check name. */
	private static final String CHECK_NAME = "Bad assignments";

	/**
	 * The statement types for which assignments will be marked as bad.
	 * Non-assignment tokens will be filtered according to the
	 * {@link #allowVariableInitializationsInConditions} flag.
	 * <p>
	 * We report a single finding per statement.
	 * <p>
	 * For some statements such as "if" and "while" we can directly search for an
	 * EQ-token. For for-statements we need to consider only the part between
	 * the first and second semicolon.
	 */
	private static final Set<String> SIMPLE_CONDITION_SUBTYPES = Set
			.of("while", "if", "else if", "elseif");

	/** Whether to allow variable initializations or not. */
	@CheckOption(name = "Bad assignments: Allow variable initialization in conditions", description = "Whether variables initializations inside conditional statements should be allowed or not.")
	private boolean allowVariableInitializationsInConditions = false;

	/** Method names whose use in an assignment inside a condition is ignored. */
	@CheckOption(name = "Bad assignments: Ignore given method names", description = "Set of method names that will be ignored and will not cause a finding when used in an assignment inside a conditional statement (e.g., if, while, for).")
	private Set<String> ignoredMethodNames = Collections.emptySet();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Every statement entity in the tree is visited, nested ones included, so each loop or
		// branch is judged on its own tokens.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only the start tokens are searched, so an EQ inside the body never counts; the first
			// EQ decides, giving at most one finding per statement.
			if (SIMPLE_CONDITION_SUBTYPES.contains(statement.getSubtype())) {
				List<IToken> tokens = statement.ownStartTokens();
				int equalSignIndex = TokenStreamUtils
						.firstTokenMatching(tokens, ETokenType.EQ);
				// -1 means no EQ token; the variable-initialization and Objective-C idiom filters
				// and the ignored-method check can each cancel the finding.
				if (equalSignIndex != -1
						&& !isFiltered(statement, tokens, equalSignIndex)
						&& !isIgnoredMethodCall(tokens, equalSignIndex)) {
					buildFinding(
							"Avoid assignments in `" + statement.getSubtype()
									+ "` statements",
							buildLocation().forEntityFirstLine(statement))
									.createAndStore();
				}
			} else if ("for".equals(statement.getSubtype())) {
				List<IToken> tokens = statement.ownStartTokens();

				// Without two semicolons there is no classic condition part (for example, an
				// enhanced for), so the statement is skipped.
				int firstSemicolon = TokenStreamUtils
						.firstTokenMatching(tokens, ETokenType.SEMICOLON);
				if (firstSemicolon == -1) {
					continue;
				}
				// The search starts right after the first semicolon, so for "for (int i = 0; i <
				// n; i++)" only "i < n" is scanned.
				int secondSemicolon = TokenStreamUtils.firstTokenMatching(
						tokens, firstSemicolon + 1, ETokenType.SEMICOLON);
				if (secondSemicolon == -1) {
					continue;
				}

				// we do not handle the case where someone starts an assignment
				// in the init part of a for loop, as those can be
				// declarations which are also handled by the compiler
				// correctly.
				int equalSignIndex = TokenStreamUtils.firstTokenMatching(tokens,
						firstSemicolon + 1, secondSemicolon, ETokenType.EQ);
				// Unlike simple conditions, the variable-initialization and Objective-C filters do
				// not apply to the for condition.
				if (equalSignIndex != -1
						&& !isIgnoredMethodCall(tokens, equalSignIndex)) {
					buildFinding("Avoid assignments in condition of `"
							+ statement.getSubtype() + "` statements",
							buildLocation().forEntityFirstLine(statement))
									.createAndStore();
				}
			}
		}
	}

	/**
	 * Determines whether the given equal sign position matches the
	 * configuration and should be ignored
	 */
	private boolean isFiltered(ShallowEntity statement, List<IToken> tokens,
			int equalSignIndex) {
		// Variable definitions are filtered only when the option is enabled; the Objective-C idiom
		// is filtered regardless of that option.
		return (allowVariableInitializationsInConditions
				&& isVariableDefinition(tokens, equalSignIndex))
				|| isObjectiveCInitFunctionAssignment(statement, tokens,
						equalSignIndex);
	}

	/**
	 * Checks for a method call matching one of the ignoredMethodNames
	 * configuration
	 */
	private boolean isIgnoredMethodCall(List<IToken> tokens,
			int equalSignIndex) {
		// With no names configured the token scan is skipped and nothing is ignored.
		if (ignoredMethodNames.isEmpty()) {
			return false;
		}
		// Every token after the EQ is scanned, so an ignored name anywhere on the right-hand side,
		// even deep in a chain, matches.
		for (int i = equalSignIndex + 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (ignoredMethodNames.contains(token.getText())) {
				if (context.getLanguage() != ELanguage.JAVA) {
					// outside Java, a matching name is enough to
					// ignore the assignment.
					return true;
				}

				// we allow different structures such as a.b.c or a.c().b or
				// a.c().b.d() ...
				int followingTokenIndex = i + 1;
				// In Java the name counts only when directly followed by "(", so a field or
				// variable with the same name does not match.
				if (followingTokenIndex < tokens.size()
						&& tokens.get(followingTokenIndex)
								.getType() == ETokenType.LPAREN) {
					// a method having the ignore name is found
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether the assignment in the given statement is triggered by a
	 * definition.
	 * <p>
	 * We assume this is the case if the token before the assigned name,
	 * skipping any MULT or AND tokens, is an IDENTIFIER or keyword.
	 */
	private static boolean isVariableDefinition(List<IToken> tokens,
			int equalSignIndex) {
		// Starting at EQ - 2 skips the assigned name itself; for "int *p = x", MULT is skipped and
		// "int" is found.
		for (int indexOfPossibleTypeName = equalSignIndex
				- 2; indexOfPossibleTypeName >= 0; indexOfPossibleTypeName--) {
			ETokenType typeOfPossibleTypeNameToken = tokens
					.get(indexOfPossibleTypeName).getType();
			if (!isNamePrefixToken(typeOfPossibleTypeNameToken)) {
				// The first token that is not MULT or AND decides; a parenthesis or operator there
				// means it is not a definition.
				return isPossibleTypeName(typeOfPossibleTypeNameToken);
			}
		}

		// Reached when only name-prefix tokens, or none, precede the assigned name, as in "if (a =
		// b)" where EQ - 2 is "(".
		return false;
	}

	private static boolean isPossibleTypeName(
			ETokenType typeOfPossibleTypeNameToken) {
		return typeOfPossibleTypeNameToken.isIdentifier()
				|| typeOfPossibleTypeNameToken.isKeyword();
	}

	private static boolean isNamePrefixToken(
			ETokenType typeOfPossibleTypeNameToken) {
		return typeOfPossibleTypeNameToken == ETokenType.MULT
				|| typeOfPossibleTypeNameToken == ETokenType.AND;
	}

	/**
	 * Tries to identify some constructs which are allowed in Objective-C and
	 * Objective-C++.
	 * <p>
	 * An assignment to {@code self} from a message sent to {@code self} or
	 * {@code super} inside an "if" statement is accepted as an idiom, as in
	 * the following example:
	 *
	 * <pre>
	 * if (self = [super init]) {
	 *     ...
	 * }
	 * </pre>
	 */
	private boolean isObjectiveCInitFunctionAssignment(ShallowEntity statement,
			List<IToken> tokens, int equalSignIndex) {
		// Only "if" qualifies; the same idiom in a "while" or "else if" still yields a finding.
		if (context.getLanguage().isObjectiveCOrObjectiveCpp()
				&& statement.getSubtype().equals("if")) {
			// This requires tokens at +- 1 and + 2 relative to the equal
			// sign; if they are missing, the parse result is unexpected and
			// an error is logged.
			if (equalSignIndex - 1 < 0 || equalSignIndex + 1 >= tokens.size()
					|| equalSignIndex + 2 >= tokens.size()) {
				LOGGER.error(
						"The {} file {} has an unknown 'if' construct in line {}. This indicates a parser problem.",
						context.getLanguage(), context.getUniformPath(),
						statement.getStartLine());
				return false;
			}
			IToken tokenBeforeEquals = tokens.get(equalSignIndex - 1);
			IToken firstTokenAfterEqual = tokens.get(equalSignIndex + 1);
			IToken secondTokenAfterEqual = tokens.get(equalSignIndex + 2);
			// Matches exactly "self = [self ..." or "self = [super ...".
			return tokenBeforeEquals.getType() == ETokenType.SELF
					&& firstTokenAfterEqual.getType() == ETokenType.LBRACK
					&& EnumSet.of(ETokenType.SELF, ETokenType.SUPER)
							.contains(secondTokenAfterEqual.getType());
		}
		return false;
	}
}
