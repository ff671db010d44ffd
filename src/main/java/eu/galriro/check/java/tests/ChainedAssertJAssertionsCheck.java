package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Ensures that the code contains no test with multiple assertions using AssertJ that are not
 * chained
 */
@Check(id = "java:S5853", languages = {
		ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, target = ECheckTarget.TEST_CODE)
public class ChainedAssertJAssertionsCheck extends CheckImplementationBase {
	private static final String FINDING_MESSAGE = "Join these multiple assertions subject to one assertion chain";

	// Matches ').name' followed by its argument list, i.e. each call chained onto a previous
	// call's result.
	private static final TokenPattern CHAINED_METHOD_CALLS_PATTERN = new TokenPattern()
			.sequence(ETokenType.RPAREN, ETokenType.DOT, ETokenType.IDENTIFIER)
			.group(0)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
			.group(1);

	// Matches an optionally qualified call followed by a chained call, e.g.
	// Assertions.assertThat(x).isEqualTo(y): group 0 is the qualifier 'Assertions.', group 1 the
	// method name, group 2 the argument list.
	private static final TokenPattern ASSERTION_CALL_PATTERN = new TokenPattern()
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
			.group(0)
			.sequence(ETokenType.IDENTIFIER)
			.group(1)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)
			.group(2)
			.sequence(ETokenType.DOT)
			.sequence(ETokenType.IDENTIFIER);

	@Override
	public void execute() throws CheckException {
		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));

		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

		// Whether an AssertJ assertion type is imported; unqualified starts such as
		// Assertions.assertThat are trusted only then.
		boolean hasAssertJImport = EJavaTestFramework.ASSERT_J.getAssertionTypes()
				.stream()
				.anyMatch(typeResolver::isImported);

		// Static imports allow a bare assertThat(...), which is accepted only when this is true.
		boolean hasStaticAssertJImport = typeResolver.getStaticImports()
				.stream()
				.anyMatch(staticImport -> staticImport.startsWith(EJavaTestFramework.ASSERT_J.getNamespacePrefix()));

		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if (skipMethod(method)) {
				continue;
			}
			analyzeTestMethods(method, hasAssertJImport, hasStaticAssertJImport);
		}
	}

	/** Determines whether the method should be skipped */
	private static boolean skipMethod(ShallowEntity method) {
		// Lambdas are listed as methods too but are never test methods themselves.
		if ("lambda".equals(method.getSubtype())) {
			return true;
		}

		return !LanguageFeatureParser.JAVA.isTestMethod(method);
	}

	/** Checks the assertions within the method */
	private void analyzeTestMethods(ShallowEntity method, boolean hasAssertJImport, boolean hasStaticAssertJImport) {
		// Holds the object asserted by the previous statement; empty means the chain of comparable
		// statements was broken.
		String lastVariable = "";
		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(List.of(method), EShallowEntityType.STATEMENT)) {
			List<String> variables = getAssertedObjects(statement, hasAssertJImport, hasStaticAssertJImport);

			// If the statement does not assert exactly one object, do not make a finding.
			if (variables.size() != 1) {
				// Any statement that is not a single-object assertion resets the run, so only
				// directly consecutive assertions are reported.
				lastVariable = "";
				continue;
			}

			String currentVariable = variables.getFirst();
			// Reported on the second and each further consecutive assertion on the same object,
			// e.g. three in a row give two findings.
			if (currentVariable.equals(lastVariable) && !currentVariable.isEmpty()) {
				buildFinding(FINDING_MESSAGE, buildLocation().forEntity(statement))
						.createAndStore();

			}
			lastVariable = currentVariable;
		}
	}

	/**
	 * Checks whether the token text only contain assertions chained together and no other
	 * statements;
	 */
	private static boolean containsOnlyAssertions(List<IToken> tokens) {
		List<TokenPatternMatch> methodCalls = CHAINED_METHOD_CALLS_PATTERN.findAll(tokens);

		// A statement without any chained call, e.g. a plain assertThat(x);, is not counted as an
		// assertion.
		if (methodCalls.isEmpty()) {
			return false;
		}

		for (TokenPatternMatch chainedCall : methodCalls) {
			// Index 2 of group 0 is the identifier after ').'.
			String methodCall = chainedCall.groupTokens(0)
					.get(2)
					.getText();

			// Every chained call must be an assertion or description method; one other call such
			// as extracting disqualifies the statement.
			if (!AssertJUtils
					.isFluentAssertionMethodName(methodCall)
					&& !AssertJUtils
							.isAssertionDescriptionMethod(methodCall)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the objects asserted in the statement, or an empty list if the statement does not
	 * consist only of chained assertions.
	 */
	private static List<String> getAssertedObjects(ShallowEntity statement, boolean hasAssertJImport,
			boolean hasStaticAssertJImport) {

		List<String> assertedObjects = new ArrayList<>();
		List<IToken> tokens = statement.ownStartTokens();

		boolean containsOnlyAssertions = containsOnlyAssertions(tokens);

		if (!containsOnlyAssertions) {
			return assertedObjects;
		}

		// Non-overlapping so a chain yields one match per assertThat start, not one per chained
		// link.
		List<TokenPatternMatch> matches = ASSERTION_CALL_PATTERN.findNonOverlappingMatches(tokens);

		for (TokenPatternMatch match : matches) {
			Optional<String> assertedObject = getAssertedObject(tokens, hasAssertJImport, hasStaticAssertJImport, match);

			assertedObject.ifPresent(assertedObjects::add);
		}

		return assertedObjects;
	}

	/**
	 * Returns the variable that is passed as parameter to the AssertJ assertion call of the given
	 * match, if any
	 */
	private static Optional<String> getAssertedObject(List<IToken> tokens, boolean hasAssertJImport,
			boolean hasStaticAssertJImport, TokenPatternMatch match) {
		List<IToken> assertedTokens = getAssertionCallParameters(tokens, match);

		List<IToken> methodCall = match.groupTokens(1);
		String methodCallName = methodCall.getFirst()
				.getText();
		if (AssertJUtils
				.isStartAssertionMethodName(methodCallName)
				&& !assertedObjectContainsMethodCall(assertedTokens)) {
			String variable = TokenStreamTextUtils.concatTokenTexts(assertedTokens);

			String typeName = TokenStreamTextUtils.concatTokenTexts(match.groupTokens(0));

			// An empty qualifier means a bare call, which is attributed to AssertJ only through a
			// static import.
			if (typeName.isEmpty()) {
				if (hasStaticAssertJImport) {
					return Optional.of(variable);
				} else {
					return Optional.empty();
				}
			}

			// Drops the trailing dot, e.g. 'Assertions.' becomes 'Assertions'.
			typeName = StringUtils.stripSuffix(typeName, ".");

			// A qualified prefix must exactly match a known AssertJ type; an unqualified one
			// relies on the import instead.
			if (typeName.contains(".")) {
				// If prefix is fully qualified name, name has to correspond to Assertj assertions
				if (EJavaTestFramework.ASSERT_J.getAssertionTypes()
						.contains(typeName)) {
					return Optional.of(variable);
				}
			} else {
				if (hasAssertJImport) {
					return Optional.of(variable);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns only the parameters of the assertion call without the enclosing brackets, thus
	 * without the assertion method name
	 */
	private static List<IToken> getAssertionCallParameters(List<IToken> tokens, TokenPatternMatch match) {
		// Start is the method name's index and end the closing ')', so the sublist holds just the
		// arguments between the brackets.
		int start = match.groupIndices(1)
				.getLast();
		int end = match.groupIndices(2)
				.getLast();

		return tokens.subList(start + 1, end);
	}

	/** Returns true if there is a method call in the parameters of the assertion */
	private static boolean assertedObjectContainsMethodCall(List<IToken> assertedTokens) {
		return TokenStreamUtils.containsSequence(assertedTokens, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}

}
