package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.MethodCallMatchers;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A check to ensure that the expected and actual values of JUnit, TestNG and AssertJ assertions
 * are passed in the correct order.
 * <p>
 * For AssertJ, the argument of {@code assertThat} is the actual value and the argument of a
 * comparison method such as {@code isEqualTo}, {@code isSameAs} or {@code isCloseTo} is the expected value.
 * </p>
 */
@Check(
		id = "java:S3415",
		languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
		target = ECheckTarget.TEST_CODE
)
public class AssertionArgumentOrderCheck extends CheckImplementationBase {

    private static final String MESSAGE_SWAP = "Swap these 2 arguments so they are in the correct order: %s.";
	private static final String MESSAGE_TWO_LITERALS = "Change this assertion to not compare two literals.";
	private static final String MESSAGE_REPLACE_LITERAL = "Replace this literal with the actual expression you want to assert.";

	private static final Set<String> JUNIT4_METHODS = Set.of("assertEquals", "assertSame", "assertNotSame");
	private static final Set<String> JUNIT5_METHODS = Set.of("assertEquals", "assertSame", "assertNotSame",
			"assertArrayEquals", "assertIterableEquals", "assertLinesMatch", "assertNotEquals");
	private static final Set<String> TESTNG_METHODS = Set.of("assertEquals", "assertNotEquals", "assertSame",
			"assertNotSame");
	private static final Set<String> ASSERTJ_COMPARISON_METHODS = Set.of(
			"isEqualTo", "isNotEqualTo", "isSameAs", "isNotSameAs", "isCloseTo");

	/**
	 * assertThat must take exactly one argument. The other frameworks need at least two, with no
	 * upper bound, so calls with a message or a delta are still matched.
	 */
	private static final MethodCallMatchers ASSERTION_MATCHERS = MethodCallMatchers.combine(
			createMatcher(EJavaTestFramework.ASSERT_J, Set.of("assertThat", "assertThatObject"), 1, 1),
			createMatcher(EJavaTestFramework.JUNIT_4, JUNIT4_METHODS, 2, Integer.MAX_VALUE),
			createMatcher(EJavaTestFramework.JUNIT_5, JUNIT5_METHODS, 2, Integer.MAX_VALUE),
			createMatcher(EJavaTestFramework.TESTNG, TESTNG_METHODS, 2, Integer.MAX_VALUE));

	private static final TokenPattern LITERAL_PATTERN = TokenPattern.of()
			.sequence(ETokenType.ETokenClass.LITERAL);

	private static final TokenPattern STRING_LITERAL_PATTERN = TokenPattern.of()
			.sequence(ETokenType.STRING_LITERAL);

	private static final TokenPattern STATIC_FINAL_PATTERN = TokenPattern.of()
			.sequence(ETokenType.STATIC, ETokenType.FINAL);

	private static final TokenPattern QUALIFIED_CONSTANT_PATTERN = TokenPattern.of()
			.sequence(ITokenMatcher.hasText("this").or(ETokenType.IDENTIFIER), ETokenType.DOT)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
			.sequence(ITokenMatcher.matchesRegex("[A-Z0-9_]+"));

	/**
	 * Matches new T[n] with no brace initializer. The bracket contents are skipped, so new
	 * int[size] also counts as constant-like.
	 */
	private static final TokenPattern NEW_EMPTY_ARRAY_PATTERN = TokenPattern.of()
			.sequence(ETokenType.NEW, ETokenType.IDENTIFIER)
			.skipNested(ETokenType.LBRACK, ETokenType.RBRACK, false)
			.notFollowedBy(ETokenType.LBRACE);

	private static final TokenPattern NEW_ARRAY_WITH_INIT_PATTERN = TokenPattern.of()
			.sequence(ETokenType.NEW, ETokenType.IDENTIFIER)
			.skipNested(ETokenType.LBRACK, ETokenType.RBRACK, false)
			.skipNested(ETokenType.LBRACE, ETokenType.RBRACE, false);

	private static final TokenPattern COLLECTION_FACTORY_PATTERN = TokenPattern.of()
			.sequence(ITokenMatcher.hasText("singletonList", "singleton", "emptyList", "emptySet", "asList"),
					ETokenType.LPAREN)
			.group(0);

	@Override
	public void execute() throws CheckException {
		// Files with no test framework import are skipped before the tree is parsed or types are
		// resolved.
		if ( LanguageFeatureParser.JAVA.getTestFrameworkImports(this.getRootChildren()).isEmpty() ) {
			return;
		}
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		Set<String> constants = buildConstantSet(ast);

		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));

		for ( JavaMethodCallMatcher.MethodCall call : ASSERTION_MATCHERS.find(this.context, typeResolver) ) {
			// The tag set in createMatcher records which framework's rules apply to the call.
			if ( call.tag() instanceof EJavaTestFramework framework ) {
			checkAssertion(call, framework, constants);
			}
		}
	}

	private static JavaMethodCallMatcher createMatcher(EJavaTestFramework framework, Set<String> methods,
			int minParams, int maxParams) {
		return JavaMethodCallMatcher.create()
				.onTypes(framework.getAssertionTypes())
				.withTargetMethodNames(methods)
				.withParameterCount(minParams, maxParams)
				.withTag(framework);
	}

	/**
	 * Checks that an assertion call has the correct argument order.
	 *
	 * @param call the found assertion method call
	 * @param framework the test framework that the call belongs to
	 * @param constants set of known constant names in scope
	 */
	private void checkAssertion(JavaMethodCallMatcher.MethodCall call, EJavaTestFramework framework,
			Set<String> constants) {
		switch ( framework ) {
			case ASSERT_J:
				checkAssertJ(call, constants);
				break;
			case JUNIT_4:
				checkJUnit(call, constants, true);
				break;
			case JUNIT_5:
				checkJUnit(call, constants, false);
				break;
			case TESTNG:
				checkTestNG(call, constants);
				break;
			default:
				break;
		}
	}

	// region AssertJ-related checks

	/**
	 * Checks that an AssertJ assertThat chain with a comparison such as isEqualTo, isSameAs or isCloseTo
	 * has correct argument order.
	 *
	 * @param call the AssertJ assertion call
	 * @param constants set of known constant names in scope
	 */
	private void checkAssertJ(JavaMethodCallMatcher.MethodCall call, Set<String> constants) {

		// the argument of assertThat is the actual value
		List<IToken> actual = call.parameters().getFirst();

		List<JavaMethodCallMatcher.ChainedCall> chainedCalls = call.findChainedCalls();

		Optional<JavaMethodCallMatcher.ChainedCall> comparison = chainedCalls.stream()
				.filter(c -> ASSERTJ_COMPARISON_METHODS.contains(c.methodName()))
				.findFirst();

		if ( comparison.isEmpty() ) {
			if ( isLiteral(actual) ) {
				report(MESSAGE_REPLACE_LITERAL, call.entity(), actual);
			}
			return;
		}

		List<List<IToken>> expectedParams = splitParams(comparison.get().parameters());
		// A comparison called with no arguments leaves nothing to compare against.
		if ( expectedParams.isEmpty() ) {
			return;
		}

		// A comparison that is not the first chained call (after, for example, a description call)
		// or that takes extra arguments such as a tolerance is not checked for order. Only a
		// literal passed to assertThat is reported there.
		boolean isComplexCase = chainedCalls.indexOf(comparison.get()) > 0 || expectedParams.size() > 1;
		if ( isComplexCase ) {
			if ( isLiteral(actual) ) {
				report(MESSAGE_REPLACE_LITERAL, call.entity(), actual);
			}
			return;
		}

		List<IToken> expected = expectedParams.getFirst();
		// In AssertJ a literal actual is always wrong. Otherwise a non-constant expected means the
		// two values are probably reversed. reportSwappedArgs then decides on the literal and
		// constant rules.
		if ( isLiteral(actual) || !isConstantOrLiteral(expected, constants) ) {
			reportSwappedArgs(actual, expected, "actual value, expected value", call.entity(), constants);
		}
	}

	// endregion

	// region JUnit-related checks

	/**
	 * Checks that a JUnit assertion has correct argument order.
	 *
	 * @param call the JUnit assertion call
	 * @param constants set of known constant names in scope
	 * @param isJUnit4 true for JUnit 4 and false for JUnit 5
	 */
	private void checkJUnit(JavaMethodCallMatcher.MethodCall call, Set<String> constants, boolean isJUnit4) {
		List<List<IToken>> args = call.parameters();
		// Calls with fewer than two arguments, or with every argument empty, cannot be ordered and
		// are skipped.
		if ( args.size() < 2 || args.stream().allMatch(List::isEmpty) ) {
			return;
		}

		ArgumentPair pair = extractJUnitArgs(args, isJUnit4);
		reportSwappedArgs(pair.actual, pair.expected, "expected value, actual value", call.entity(), constants);
	}

	/**
	 * Extracts the expected and actual argument positions from JUnit 4 or JUnit 5 assertions.
	 * JUnit's first parameter can be a message (JUnit 4) and the last parameter can be a message or a message supplier.
	 *
	 * @param args the parameters of the JUnit assertion method call
	 * @param isJUnit4 true for JUnit 4 and false for JUnit 5
	 */
	private static ArgumentPair extractJUnitArgs(List<List<IToken>> args, boolean isJUnit4) {
		if ( args.size() > 2 ) {
			if ( isJUnit4 && STRING_LITERAL_PATTERN.matchFully(args.getFirst()) != null ) {
				// With a leading string literal in JUnit 4, the message comes first, so expected
				// is at index 1 and actual at index 2. A call like assertEquals("msg", 3, x) gives
				// expected 3 and actual x.
				return new ArgumentPair(args.get(1), args.get(2));
			}
			List<IToken> last = args.getLast();
			// A trailing string literal or lambda is taken to be the message or supplier, so the
			// first two arguments are expected and actual. Any other three-argument call also
			// falls through to positions 0 and 1.
			if ( isMessageOrSupplier(last) ) {
				return new ArgumentPair(args.get(0), args.get(1));
			}
		}
		return new ArgumentPair(args.get(0), args.get(1));
	}

	private static boolean isMessageOrSupplier(List<IToken> tokens) {
		return STRING_LITERAL_PATTERN.matchFully(tokens) != null
				|| TokenStreamUtils.firstTokenMatching(tokens, ETokenType.ARROW) != -1;
	}

	// endregion

	// region TestNG-related checks

	/**
	 * Checks that a TestNG assertEquals / assertSame has correct argument order.
	 *
	 * @param call the TestNG assertion call
	 * @param constants set of known constant names in scope
	 */
	private void checkTestNG(JavaMethodCallMatcher.MethodCall call, Set<String> constants) {
		List<List<IToken>> args = call.parameters();

		if ( args.size() < 2 || args.stream().allMatch(List::isEmpty) ) {
			return;
		}

		reportSwappedArgs(args.get(0), args.get(1), "actual value, expected value", call.entity(), constants);
	}

	// endregion

    /**
     * Checks whether two arguments are in the wrong order.
     * Decision rules:
	 * <ul>
	 *   <li>If both are literals, report: wrong, change both.</li>
	 *   <li>If actual is a literal, report: wrong, swap.</li>
	 *   <li>Otherwise, report swap if isConstantOrLiteral(actual) == true and isConstantOrLiteral(expected) != true.</li>
	 * </ul>
     */
    private void reportSwappedArgs(List<IToken> actual, List<IToken> expected, String order,
			ShallowEntity entity, Set<String> constants) {
		boolean actualLiteral = isLiteral(actual);
		boolean expectedLiteral = isLiteral(expected);
		if ( actualLiteral && expectedLiteral ) {
			// The two-literal finding is placed on the expected argument. The swap finding below
			// is placed on the actual argument.
			report(MESSAGE_TWO_LITERALS, entity, expected);
			return;
        }

		boolean actualConstantOrLiteral = isConstantOrLiteral(actual, constants);
		boolean expectedConstantOrLiteral = isConstantOrLiteral(expected, constants);
		// A literal actual is reported even when expected is also constant-like. A constant actual
		// is reported only when expected is not constant-like, so two constants never get a
		// finding.
		if ( actualLiteral || (actualConstantOrLiteral && !expectedConstantOrLiteral) ) {
			report(String.format(MESSAGE_SWAP, order), entity, actual);
        }
    }

	// region Constant resolution

	/**
	 * Builds the set of constant names in the file.
	 * These constants have to either be defined in this file or imported / full namespace variables.
	 *
	 * @param ast the abstract syntax tree of the current file
	 * @return set of found constants
	 */
	private static Set<String> buildConstantSet(List<ShallowEntity> ast) {
		Set<String> constants = new HashSet<>(findStaticFinalFields(ast));

		LanguageFeatureParser.JAVA.getImportsAndFullNamespaceVariables(ast).stream()
				.map(AssertionArgumentOrderCheck::getSimpleName)
				.filter(name -> name.matches("[A-Z0-9_]+"))
				.forEach(constants::add);

		return constants;
	}

	/**
	 * Extracts the simple name from a possibly qualified name.
	 *
	 * @param qualifiedName the possibly qualified name
	 * @return the simple name, i.e. the last part of the qualified name (after the last '.')
	 */
	private static String getSimpleName(String qualifiedName) {
		int lastDot = qualifiedName.lastIndexOf('.');
		if ( lastDot < 0 ) {
		    return qualifiedName;
		}
		return qualifiedName.substring(lastDot + 1);
	}

	/**
	 * Finds the set of names of static final fields.
	 *
	 * @param ast the abstract syntax tree of the current file
	 * @return set of found fields
	 */
	private static Set<String> findStaticFinalFields(List<ShallowEntity> ast) {
		return ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.ATTRIBUTE).stream()
				.filter(attr -> STATIC_FINAL_PATTERN.matchesAnywhere(attr.ownStartTokens()))
				.flatMap(attr -> ShallowParsingUtils.extractVariableNameTokens(attr.ownStartTokens()).stream())
				.map(IToken::getText)
				.collect(Collectors.toSet());
	}

	// endregion

	// region Argument classification

	/**
	 * Detects whether the token list consists of exactly one literal.
	 *
	 * @param tokens the token list to check
	 * @return true if the token list is a literal
     */
    private static boolean isLiteral(List<IToken> tokens) {
		// The size check rejects expressions that merely contain a literal, such as 1 + x.
		return tokens.size() == 1 && LITERAL_PATTERN.matchFully(tokens) != null;
	}

	/**
	 * Checks whether a token list is constant or constant-like.
	 * (Accepted are literals, constants, qualified constants, empty array instantiation,
	 * supported factory constant collections and direct initialization of a constant array.)
	 *
	 * @param tokens the token list to check
	 * @param constants set of known constant names in scope
	 * @return true if the token list is a constant, qualified constant, literal, an empty array, a collection
	 *         containing only constant elements or an array initialized with constant elements
	 */
	private boolean isConstantOrLiteral(List<IToken> tokens, Set<String> constants) {
		// An empty argument is never constant-like. In reportSwappedArgs this means an empty
		// expected does not stop a constant actual from being reported.
		if ( tokens.isEmpty() ) {
			return false;
		}
		return isLiteral(tokens)
				|| isSingleConstant(tokens, constants)
				|| QUALIFIED_CONSTANT_PATTERN.matchFully(tokens) != null
				|| NEW_EMPTY_ARRAY_PATTERN.matchFully(tokens) != null
				|| isConstantCollection(tokens, constants)
				|| isConstantArrayInit(tokens, constants);
	}

	/**
	 * Checks whether the token list consists of exactly one identifier equal to a known constant.
	 *
	 * @param tokens the token list to check
	 * @param constants set of known constant names in scope
	 * @return true if the tokens are exactly one identifier equal to a known constant
	 */
	private static boolean isSingleConstant(List<IToken> tokens, Set<String> constants) {
		return tokens.size() == 1
				&& tokens.getFirst().getType() == ETokenType.IDENTIFIER
				&& constants.contains(tokens.getFirst().getText());
	}

	/**
	 * Detects collections with constant elements, which should not be swapped.
	 * Collections are either empty or only with constants and literals.
	 * Currently limited to specific factories.
	 *
	 * @param tokens the token list containing the method call
	 * @param constants set of known constant names in scope
	 * @return true if the call returns only a collection of constants / literals
	 */
	private boolean isConstantCollection(List<IToken> tokens, Set<String> constants) {
		// The factory call must end the expression, so a factory nested inside another call is not
		// counted. An empty argument list, such as emptyList(), counts as constant.
		return Optional.ofNullable(COLLECTION_FACTORY_PATTERN.findFirstMatch(tokens))
				.flatMap(m -> extractArgsAfterMatch(tokens, m))
				.map(args -> args.isEmpty() || allConstantsOrLiterals(args, constants))
				.orElse(false);
	}

	/**
	 * Detects a direct initialization of a constant array.
	 *
	 * @param tokens the token list containing the array creation
	 * @param constants set of known constant names in scope
	 * @return true if the array creation is directly initialized with constant elements
	 */
	private boolean isConstantArrayInit(List<IToken> tokens, Set<String> constants) {
		if ( NEW_ARRAY_WITH_INIT_PATTERN.matchFully(tokens) == null ) {
			return false;
		}
		int braceStart = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LBRACE);
		// Bails out when there is no brace or the brace is the last token, because the sublist
		// below assumes a closing brace in the last position.
		if ( braceStart == -1 || braceStart >= tokens.size() - 1 ) {
			return false;
		}
		// Takes the tokens between the first opening brace and the final token, for example "1, 2"
		// in new int[]{1, 2}.
		List<IToken> content = tokens.subList(braceStart + 1, tokens.size() - 1);
		return content.isEmpty() || allConstantsOrLiterals(content, constants);
	}

	/**
	 * Extracts the balanced arguments of the opening parenthesis matched in group 0.
	 *
	 * @param tokens the token list
	 * @param groups the match of the pattern that was matched with one matching token group
	 * @return the token list of the balanced parenthesis, or empty if no matching was found
	 */
	private static Optional<List<IToken>> extractArgsAfterMatch(List<IToken> tokens, TokenPatternMatch groups) {
		List<Integer> indices = groups.groupIndices(0);
		if ( indices.isEmpty() ) {
			return Optional.empty();
		}
		int lparen = indices.getLast();
		// The search starts after the parenthesis itself and returns -1 when the parenthesis is
		// unbalanced. In that case, or when the call does not end the expression, the collection
		// is not treated as constant.
		int rparen = TokenStreamUtils.findMatchingClosingToken(tokens, lparen + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);
		if ( rparen == -1 || rparen != tokens.size() - 1 ) {
			return Optional.empty();
		}
		return Optional.of(tokens.subList(lparen + 1, rparen));
	}

	/**
	 * Checks whether all comma-separated elements are constants or literals.
	 *
	 * @param tokens the token list to check
	 * @param constants set of known constant names in scope
	 * @return true if all elements of the token list are constants or literals
	 */
	private boolean allConstantsOrLiterals(List<IToken> tokens, Set<String> constants) {
		return splitParams(tokens).stream()
				.allMatch(e -> isConstantOrLiteral(e, constants));
	}

	/**
     * Splits a comma-separated token list into a list of parameters.
	 *
	 * @param tokens the token list to split
	 * @return the list of parameters, where each parameter is a list of tokens belonging to that parameter
     */
    private static List<List<IToken>> splitParams(List<IToken> tokens) {
		// Commas inside nested parentheses, brackets or braces do not split, so f(a, b), c gives
		// two parameters.
		return TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
    }

	// endregion

    /**
	 * Reports a finding at the given tokens, or at the given entity if the token list is empty.
     *
	 * @param message the message to report
	 * @param entity the call entity used as fallback location
	 * @param tokens the tokens to report at
     */
	private void report(String message, ShallowEntity entity, List<IToken> tokens) {
		// An argument with no tokens falls back to the location of the whole call entity.
		if ( tokens.isEmpty() ) {
			buildFinding(message, buildLocation().forEntity(entity)).createAndStore();
		} else {
			buildFinding(message, buildLocation().forTokens(tokens)).createAndStore();
		}
    }

	/**
	 * An (expected, actual) pair extracted from a JUnit 4 or JUnit 5 assertion call.
	 */
	private record ArgumentPair(List<IToken> expected, List<IToken> actual) {}

}
