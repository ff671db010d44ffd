package eu.galriro.check.java.spring;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * This check check if, in a Spring project, {@link AccessDecisionVoter} and {@link PermissionEvaluator} implementations
 * uses strong decisions instead of missing access.
 * <p>
 * In a {@link AccessDecisionVoter} class, the method `vote` must return `ACCESS_DENIED` at one point, otherwise this
 * voter will not do anything. This check reports if the method does not return `ACCESS_DENIED` and also does not call
 * another method (that may return `ACCESS_DENIED`, and could not be vote method) or throws an exception.
 * <p>
 * In a {@link PermissionEvaluator} class, the method `hasPermission` must return false at one point. This check reports
 * if the method does not return false and (similar to the `vote` method) does not call another method or throws an
 * exception.
 */
@Check(id = "java:S5808", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AuthorizationsStrongDecisionsCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_ACCESS_DECISION_VOTER = "`vote` method should return at least one time `ACCESS_DENIED`";
	private static final String FINDING_MESSAGE_PERMISSION_EVALUATOR = "`hasPermission` method should return at least one time `false`";

	/** Pattern that matches return statements with a variable */
	private static final TokenPattern RETURN_VARIABLE_PATTERN = TokenPattern.of().sequence(ETokenType.RETURN)
			.sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.SEMICOLON);

	/** Pattern that matches return statements that return method calls */
	private static final TokenPattern RETURN_METHOD_CALL_PATTERN = TokenPattern.of().sequence(ETokenType.RETURN)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN);

	/** Pattern that matches statements that assign variables to false */
	private static final TokenPattern FALSE_ASSIGNMENT_PATTERN = TokenPattern.of().sequence(ETokenType.IDENTIFIER)
			.group(0)
			.sequence(ETokenType.EQ,
					ETokenType.BOOLEAN_LITERAL.and(ITokenMatcher.hasText("false")));

	/** Pattern that matches false return statements */
	private static final TokenPattern RETURN_FALSE_PATTERN = TokenPattern.of().sequence(ETokenType.RETURN,
			ETokenType.BOOLEAN_LITERAL.and(ITokenMatcher.hasText("false")));

	@Override
	public void execute() throws CheckException {
		// The token lists below come from this AST; every later pattern match runs on raw tokens,
		// not on resolved types.
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE);
		// One import from the Spring access package lets simple interface names count, so a class
		// in another package that happens to be named AccessDecisionVoter is still matched
		// whenever any such import exists.
		boolean accessPackageImported = !LanguageFeatureParser.JAVA.getImportsByPrefix(ast,
				"org.springframework.security.access.").isEmpty();

		for (ShallowEntity type : types) {
			// Interfaces, enums and records are skipped; only concrete classes carry the decision
			// methods being checked.
			if (!("class".equals(type.getSubtype()))) {
				continue;
			}

			if (implementsInterface(type, "org.springframework.security.access.AccessDecisionVoter",
					accessPackageImported)) {
				// Only methods named vote with exactly three parameters are analyzed, so overloads
				// with other arities never produce findings.
				List<ShallowEntity> voteMethods = getOverriddenMethodWithName(type, "vote", 3, 3);

				for (ShallowEntity voteMethod : voteMethods) {
					analyzeVoteMethod(voteMethod);
				}
			}

			if (implementsInterface(type, "org.springframework.security.access.PermissionEvaluator",
					accessPackageImported)) {
				// hasPermission accepts three or four parameters, so one range covers both
				// overload shapes of the interface.
				List<ShallowEntity> hasPermissionMethods = getOverriddenMethodWithName(type, "hasPermission", 3, 4);

				for (ShallowEntity hasPermissionMethod : hasPermissionMethods) {
					analyzeHasPermissionMethod(hasPermissionMethod);
				}
			}
		}
	}

	/** Analyzes methods that override the {@code vote} method of {@link AccessDecisionVoter}. A method is considered
	 * not okay, if it does not return {@code ACCESS_DENIED}, does not call any method and does not throw an exception
	 */
	private void analyzeVoteMethod(ShallowEntity method) {
		// Nested types and local methods are stripped first, so a throw or return inside an inner
		// class never counts for the enclosing method.
		List<IToken> methodTokens = getRelevantTokens(method);
		// The order of the tests does not change the result; a method is reported only when all
		// three tests fail.
		if (!throwsException(methodTokens)) {
			if (!usesAccessDenied(methodTokens)) {
				// Returning the result of any call is taken as delegation and is never reported,
				// even if the callee cannot deny.
				if (!returnsMethodCallResult(methodTokens)) {
					buildFinding(FINDING_MESSAGE_ACCESS_DECISION_VOTER, buildLocation().forEntity(method))
							.createAndStore();
				}
			}
		}
	}

	/** Method that analyzes an "overridden" hasPermission method. A method is considered not okay, if does not return
	 * false, does not call another method and does not throw an exception. */
	private void analyzeHasPermissionMethod(ShallowEntity method) {
		List<IToken> methodTokens = getRelevantTokens(method);
		if (!throwsException(methodTokens)) {
			if (!returnsMethodCallResult(methodTokens)) {
				if (!returnsFalseLiteral(methodTokens)) {
					// A variable only counts when it is both assigned the literal false somewhere
					// and returned somewhere; the two need not be on the same path.
					if (!returnFalseVariable(methodTokens)) {
						buildFinding(FINDING_MESSAGE_PERMISSION_EVALUATOR, buildLocation().forEntity(method))
								.createAndStore();
					}
				}
			}
		}
	}

	/** Returns {@code true} if the given method throws an exception */
	private static boolean throwsException(List<IToken> methodTokens) {
		// Any throw token counts, including one inside a branch that is never reached.
		return TokenStreamUtils.contains(methodTokens, ETokenType.THROW);
	}

	/** Returns {@code true} if the token stream uses {@code ACCESS_DENIED} */
	private static boolean usesAccessDenied(List<IToken> includedTokens) {
		// Any identifier with this text counts, so a comparison or a constant declaration also
		// passes, not only a return.
		return TokenStreamUtils.firstTokenOfTypeWithText(includedTokens, 0, includedTokens.size(),
				Set.of(ETokenType.IDENTIFIER), "ACCESS_DENIED") != -1;
	}

	/** Returns {@code true} if the given method returns a method call or a variable that was assigned to a method call
	 * previously */
	private static boolean returnsMethodCallResult(List<IToken> methodTokens) {
		// if the method directly returns a method call
		if (RETURN_METHOD_CALL_PATTERN.matchesAnywhere(methodTokens)) {
			return true;
		}

		// find all identifiers that are returned
		List<TokenPatternMatch> matches = RETURN_VARIABLE_PATTERN.findAll(methodTokens);
		// Each match has exactly one group-0 token, so every returned identifier ends up in the
		// set; a Set removes repeats such as two "return result;".
		Set<String> returnedVariables = matches.stream().map(m -> m.groupTexts(0)).flatMap(Collection::stream)
				.collect(Collectors.toSet());

		// for each of these identifiers, check if they were assigned to a method call
		return returnedVariables.stream().anyMatch(var -> TokenPattern.of()
				.sequence(ETokenType.IDENTIFIER.and(ITokenMatcher.hasText(var)), ETokenType.EQ)
				.repeated(ETokenType.IDENTIFIER, ETokenType.DOT).sequence(ETokenType.IDENTIFIER, ETokenType.LPAREN)
				.matchesAnywhere(methodTokens));
	}

	/** Checks if the given type implements the given interface. If {@code accessPackageImported} is false, the
	 * interface needs to be fully qualified. Otherwise, the simple name is considered */
	private static boolean implementsInterface(ShallowEntity type, String fullQualifiedInterfaceName,
			boolean accessPackageImported) {
		List<String> implementedInterfaces = LanguageFeatureParser.JAVA.getImplementedInterfacesOfClass(type);

		// For "org.springframework.security.access.PermissionEvaluator" this yields
		// "PermissionEvaluator".
		String simpleName = StringUtils.splitAtLast(fullQualifiedInterfaceName, '.').getSecond();

		return (implementedInterfaces.contains(simpleName) && accessPackageImported)
				|| implementedInterfaces.contains(fullQualifiedInterfaceName);
	}

	/** Returns all methods with the given name and the number of parameters in the correct range of the given type */
	private static List<ShallowEntity> getOverriddenMethodWithName(ShallowEntity type, String methodName,
			int minNumberOfParameters, int maxNumberOfParameters) {
		List<ShallowEntity> methods = type.getChildrenOfType(EShallowEntityType.METHOD);
		List<ShallowEntity> overriddenMethods = new ArrayList<>();

		for (ShallowEntity method : methods) {
			if (!methodName.equals(method.getName())) {
				continue;
			}
			int numberOfParameters = LanguageFeatureParser.JAVA.getSplitParameterTokens(method).size();
			if (numberOfParameters >= minNumberOfParameters && numberOfParameters <= maxNumberOfParameters) {
				overriddenMethods.add(method);
			}
		}
		return overriddenMethods;
	}

	/** Returns {@code true} if the given token stream contains a return statement with the literal {@code false} */
	private static boolean returnsFalseLiteral(List<IToken> methodTokens) {
		return RETURN_FALSE_PATTERN.matchesAnywhere(methodTokens);
	}

	/** Returns {@code true} if the given method returns a variable that was assigned to false previously */
	private static boolean returnFalseVariable(List<IToken> methodTokens) {
		// identifiers that are returned
		List<TokenPatternMatch> returnMatches = RETURN_VARIABLE_PATTERN.findAll(methodTokens);
		Set<String> returnedVariables = returnMatches.stream().map(m -> m.groupTexts(0)).flatMap(Collection::stream)
				.collect(Collectors.toSet());

		// identifiers that are assigned to false previously
		List<TokenPatternMatch> assignmentMatches = FALSE_ASSIGNMENT_PATTERN.findAll(methodTokens);
		Set<String> falseVariables = assignmentMatches.stream().map(m -> m.groupTexts(0)).flatMap(Collection::stream)
				.collect(Collectors.toSet());

		return !CollectionUtils.intersectionSet(falseVariables, returnedVariables).isEmpty();
	}

	/** Builds the relevant TokenStream of a method. Tokens of the method that belong to another method or a type are not
	 * considered. */
	private static List<IToken> getRelevantTokens(ShallowEntity method) {
		// Every nested method or type at any depth is collected, so their tokens can be removed as
		// a set.
		List<ShallowEntity> excludedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(method.getChildren(),
				Set.of(EShallowEntityType.METHOD, EShallowEntityType.TYPE));
		List<IToken> includedTokens = method.includedTokens();
		Set<IToken> excludedTokens = excludedEntities.stream().flatMap(e -> e.includedTokens().stream())
				.collect(Collectors.toSet());

		// Exclusion works by token identity, and the original token order of the method is kept.
		return includedTokens.stream().filter(token -> !excludedTokens.contains(token)).toList();
	}

}
