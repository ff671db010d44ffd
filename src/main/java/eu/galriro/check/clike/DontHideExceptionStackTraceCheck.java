package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cs.CsCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Checks that stacktraces of exceptions are not unreachable.
 */
@Check(id = "cqse-dont-hide-exception-stack-trace", languages = { ELanguage.JAVA, ELanguage.CS,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DontHideExceptionStackTraceCheck extends CheckImplementationBase {

	/** The stack trace property in C# */
	private static final String STACK_TRACE = "StackTrace";
	/** The method getStackTrace in Java */
	private static final String GET_STACK_TRACE = "getStackTrace";
	/** The external library ExceptionUtils in Java */
	private static final String EXCEPTION_UTILS = "ExceptionUtils";
	/** Token for expression delimiter . */
	private static final String DOT = ".";
	/** Token for opening and closing parentheses */
	private static final String LEFT_PARENTHESIS = "(";
	private static final String RIGHT_PARENTHESIS = ")";

	/** The generic name of findings */
	private static final String FINDING_MESSAGE = "Exception stacktrace is lost";

	/**
	 * Matches the head of a catch block and returns the exception type (group 1)
	 * and the exception variable name (group 2).
	 */
	private static final TokenPattern EXCEPTION_VARIABLE_NAME_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(ETokenType.IDENTIFIER).group(2)
			.sequence(ETokenType.RPAREN, ETokenType.LBRACE);

	/**
	 * Matches the exception variable passed to exception constructor, optionally as
	 * a named argument.
	 */
	private static final TokenPattern VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(ETokenType.LPAREN, ETokenType.COMMA))
			.optional(ETokenType.IDENTIFIER, ETokenType.COLON)
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(EnumSet.of(ETokenType.RPAREN, ETokenType.COMMA));

	/** Ignored exception types. */
	@CheckOption(name = FINDING_MESSAGE + ": Ignored exception types", description = "A list of exception types for which not to check whether the stacktrace is passed on.")
	private Set<String> ignoredExceptionTypes = CollectionUtils.asHashSet("NumberFormatException");

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if ("catch".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Detects violations inside a catch statement (statement subtype) entity.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {

		// A C# catch with no variable name (`catch {` or `catch (IOException) {`) has nothing to
		// pass on. Only a bare `throw;` keeps the stack trace there, and the ignored types are not
		// consulted on this path.
		if (context.getLanguage() == ELanguage.CS && isAnonymousCsCatchBlock(entity)) {
			checkThrows(entity, this::checkThrowsStatementInAnonymousCsCatchBlock);
			return;
		}

		/*
		 * Without a named exception variable there is nothing to check.
		 */
		TokenPatternMatch exceptionVariableMatch = EXCEPTION_VARIABLE_NAME_PATTERN
				.findFirstMatch(entity.ownStartTokens());
		// The pattern needs a type identifier, then a variable identifier, directly before `) {`.
		// For `catch (IOException e) {`, group 1 is "IOException" and group 2 is "e".
		if (exceptionVariableMatch == null) {
			return;
		}

		/*
		 * Ignored exception types are not reported
		 */
		if (ignoredExceptionTypes.contains(exceptionVariableMatch.groupString(1))) {
			return;
		}

		String exceptionVariableName = exceptionVariableMatch.groupString(2);

		// Only throws that create a new exception are judged against the variable name captured
		// here.
		checkThrows(entity, throwEntity -> checkThrowsStatement(exceptionVariableName, throwEntity));
	}

	// True for the catch heads `catch {` and `catch (Type) {`, which have no exception variable.
	private static boolean isAnonymousCsCatchBlock(ShallowEntity entity) {
		return TokenStreamUtils.hasTypes(entity.ownStartTokens(), ETokenType.CATCH, ETokenType.LBRACE)
				|| TokenStreamUtils.hasTypes(entity.ownStartTokens(), ETokenType.CATCH, ETokenType.LPAREN,
				ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.LBRACE);
	}

	/**
	 * Check all throw statements whose nearest enclosing catch block is the given
	 * one and pass on checking to the provided check function.
	 */
	private static void checkThrows(ShallowEntity catchEntity, ThrowEntityChecker checkFunction) throws CheckException {
		for (ShallowEntity throwEntity : ShallowEntityTraversalUtils
				.selectEntities(catchEntity.getChildren(),
						nestedEntity -> nestedEntity.getType() == EShallowEntityType.STATEMENT
				 && "simple statement".equals(nestedEntity.getSubtype())
						&& "throw".equals(nestedEntity.getName()))) {

			// Throws inside a catch nested in this one are skipped. That inner catch is processed
			// on its own, and its variable is the relevant one.
			if (belongsToCatch(throwEntity, catchEntity)) {
				checkFunction.check(throwEntity);
			}
		}
	}

	private static boolean belongsToCatch(ShallowEntity entity, ShallowEntity catchEntity) {
		Optional<ShallowEntity> parentCatchEntityOptional = ShallowEntityTraversalUtils.findParentEntity(entity,
				e -> e.getSubtype().equals("catch"));

		// False when the throw has no enclosing catch at all.
		return parentCatchEntityOptional.map(parentCatchEntity -> parentCatchEntity.equals(catchEntity)).orElse(false);
	}

	/**
	 * Checks throw statements whose catch block is anonymous.
	 */
	private void checkThrowsStatementInAnonymousCsCatchBlock(ShallowEntity throwEntity) {
		// Any form other than a bare `throw;`, such as `throw new X();`, is reported.
		if (!TokenStreamUtils.hasTypes(throwEntity.includedTokens(), ETokenType.THROW, ETokenType.SEMICOLON)) {
			createFinding(throwEntity);
		}
	}

	/**
	 * Traversal of the tokens contained on a throw statement. The presence of the
	 * exception variable as constructor argument implies that the stack trace is
	 * passed on. Accessing the stack trace of the exception variable in a sibling
	 * statement is also acceptable.
	 */
	private void checkThrowsStatement(String exceptionVariableName, ShallowEntity throwEntity) {

		// A throw without `new`, such as `throw e;`, rethrows an existing exception and is not
		// reported.
		if (!TokenStreamUtils.containsAny(throwEntity.ownStartTokens(), ETokenType.NEW)) {
			return;
		}

		/*
		 * In C#, the stack trace may be passed on within a string interpolation.
		 */
		if (context.getLanguage() == ELanguage.CS) {
			// A match here accepts the throw before the argument pattern is tried.
			if (containsStacktraceCallInStringInterpolation(throwEntity, exceptionVariableName)) {
				return;
			}
		}

		// This matches the variable as a whole argument after `(` or `,`, optionally as a C# named
		// argument `name:`. For example, `new X("msg", e)` matches through `, e )`. `new
		// X(e.getMessage())` does not, because `e` is followed by `.`.
		List<TokenPatternMatch> matches = VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN
				.findAll(throwEntity.includedTokens());
		for (TokenPatternMatch match : matches) {
			if (match.groupString(1).equals(exceptionVariableName)) {
				return;
			}
		}

		/*
		 * Look for a sibling statement that accesses the stack trace of the exception.
		 */
		ELanguage fileLanguage = context.getLanguage();
		// The siblings include the throw itself. Accepted are `e.StackTrace` in C#, and
		// `e.getStackTrace` or `ExceptionUtils.getStackTrace(e)` in Java. `&&` binds tighter than
		// `||`, so each language test stays paired with its own sequence.
		for (ShallowEntity sibling : throwEntity.getParent().getChildren()) {
			if (fileLanguage == ELanguage.CS && entityContainsSequence(sibling, exceptionVariableName, DOT, STACK_TRACE) ||
					fileLanguage == ELanguage.JAVA && entityContainsJavaGetStackTraceSequence(sibling, exceptionVariableName)) {
				return;
			}
		}

		createFinding(throwEntity);
	}

	private static boolean containsStacktraceCallInStringInterpolation(ShallowEntity entity,
			String exceptionVariableName) {
		// A non-empty result means `e.StackTrace` appears inside an interpolated string of the
		// statement.
		return !CsCheckUtils.checkForVariableUseInStringInterpolation(
				entity.includedTokens(), exceptionVariableName + DOT + STACK_TRACE).isEmpty();
	}

	private static boolean entityContainsSequence(ShallowEntity entity, String... sequence) {
		// A result of -1 means the given text sequence does not occur in the entity's tokens.
		return TokenStreamTextUtils.findSequence(entity.includedTokens(), 0, ETokenType.IDENTIFIER, sequence) != -1;
	}

	private static boolean entityContainsJavaGetStackTraceSequence(ShallowEntity entity, String exceptionVariableName) {
		return entityContainsSequence(entity, exceptionVariableName, DOT, GET_STACK_TRACE) ||
				entityContainsSequence(entity, EXCEPTION_UTILS, DOT, GET_STACK_TRACE, LEFT_PARENTHESIS, exceptionVariableName, RIGHT_PARENTHESIS);
	}

	/** Creates a single finding for the given statement entity. */
	private void createFinding(ShallowEntity throwEntity) {
		buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(throwEntity,
				ECodeViewOption.ETextViewOption.FILTERED_CONTENT)).createAndStore();
	}

	// This is a custom interface rather than `Consumer`, so that checkers may throw the checked
	// `CheckException`.
	@FunctionalInterface
	private interface ThrowEntityChecker {

		void check(ShallowEntity throwEntity) throws CheckException;
	}
}
