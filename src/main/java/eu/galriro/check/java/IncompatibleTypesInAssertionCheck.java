package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.JavaExpressionTypeExtractor;
import eu.galriro.check.framework.util.JavaExpressionTypeExtractor.InferTypeResult;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.ChainedCall;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.MethodCallMatchers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * This CQSE Java Check looks for assert statements from assertJ or from junit
 * that compare incompatible types. This way it identifies expectations from the
 * test that cannot be met. some examples:
 * </p>
 *
 * <ul>
 * <li>Comparing a String with an Array, i.e.<br>
 * <code>
 * String var = "test";<br>
 * int[] arr = new int[]{1,2,3,4};<br>
 * assertEquals(arr, var); // Incorrect<br>
 * </code>
 * </li>
 * <li>Comparing a primitive variable with null, which will always result in a
 * failed test (except for auto boxing comparisons)<br>
 * <code>
 * int var; <br>
 *   // ... no null assignment for var before assert<br>
 * assertNull(var); // Incorrect<br>
 * </code>
 * </li>
 * </ul>
 *
 * <p>
 * For assertJ, only comparisons in the method chain following the entry point
 * call are checked, as long as the previous chained calls cannot have changed
 * the asserted type.
 * </p>
 */
@Check(id = "java:S5845", languages = ELanguage.JAVA, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE,
        ECheckParameter.TYPE_RESOLUTION }, target = ECheckTarget.TEST_CODE)
public class IncompatibleTypesInAssertionCheck extends CheckImplementationBase {

    private static final MethodCallMatchers ASSERTION_MATCHERS = MethodCallMatchers.combine(
            JavaMethodCallMatcher.create().onTypes(EJavaTestFramework.ASSERT_J.getAssertionTypes()).withTargetMethodNames("assertThat",
                    "assertThatObject").withParameterCount(1).withTag(EJavaTestFramework.ASSERT_J),
            JavaMethodCallMatcher.create().onTypes(EJavaTestFramework.JUNIT_4.getAssertionTypes()).withTargetMethodNames("assertNotNull",
                    "assertNull", "assertEquals", "assertNotEquals").withParameterMinCount(1).withTag(EJavaTestFramework.JUNIT_4),
            JavaMethodCallMatcher.create().onTypes(EJavaTestFramework.JUNIT_5.getAssertionTypes()).withTargetMethodNames("assertNotNull",
                    "assertNull", "assertEquals", "assertNotEquals").withParameterMinCount(1).withTag(EJavaTestFramework.JUNIT_5));

    private static final String INCOMPATIBLE_TYPES_FINDINGS_MESSAGE = "Change the assertion arguments to not compare dissimilar types";

    private static final String INCOMPATIBLE_PRIMITIVE_FINDING_MESSAGE = "Change the assertion arguments to not compare a primitive value with null";

    private static final Set<String> JUNIT4_NULLED_ASSERTIONS = Set.of("assertNotNull", "assertNull");
    private static final Set<String> ASSERTJ_CALLS = Set.of("isNotEqualTo", "isNull", "isNotNull", "isEqualTo",
            "isSameAs", "isNotSameAs");
    private static final Set<String> ASSERTJ_NULLED_ASSERTIONS = Set.of("isNull", "isNotNull");
    private static final Set<String> ASSERTJ_INSTANCE_ASSERTIONS = Set.of("isEqualTo", "isNotEqualTo", "isSameAs",
            "isNotSameAs");
    // Each rule is tried in both argument orders through checkConditionBothWays, so the order of a
    // and b in a rule does not matter.
    private static final List<BiFunction<InferTypeResult, InferTypeResult, Boolean>> INCOMPATIBLE_TYPES_CONDITIONS = List
            .of((a, b) -> !a.canBeNull() && b.isNull(),
                    (a, b) -> a.isLiteral() && b.isArray(),
                    (a, b) -> a.isPrimitive() && b.isArray(),
                    (a, b) -> a.isString() && b.isArray(),
                    (a, b) -> a.isString() && b.isPrimitive(),
                    (a, b) -> a.isArray() && !a.isPrimitiveArray() && b.isPrimitiveArray(),
                    (a, b) -> a.isArray() && (b.isPrimitive() || b.isLiteral()));

	@Override
    public void execute() throws CheckException {
        if (LanguageFeatureParser.JAVA.getTestFrameworkImports(getRootChildren()).isEmpty()) {
            // Without test framework imports, the file is not analyzed.
            return;
        }

		JavaImportSensitiveTypeResolver typeResolver =
				new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));
		ITypeResolution typeResolution = context.getTypeResolution(getCodeViewOption());
		// A call is visited once per matcher it satisfies, and its tag records the framework whose
		// rules apply.
		for (MethodCall assertThatCall: ASSERTION_MATCHERS
					.find(context, typeResolver)) {
            // The tag is always an EJavaTestFramework because every matcher above sets one; a new
            // matcher needs a tag and a switch case.
            EJavaTestFramework framework = (EJavaTestFramework) assertThatCall.tag();
            switch (framework) {
                case ASSERT_J:
                    checkAssertJCall(assertThatCall, typeResolution, typeResolver);
                    break;
                case JUNIT_4:
                    checkJunitAssertion(assertThatCall.methodName(), assertThatCall.entity(),
                            filterJunit4Parameters(assertThatCall), typeResolution, typeResolver);
                    break;
                case JUNIT_5:
                    checkJunitAssertion(assertThatCall.methodName(), assertThatCall.entity(),
                            assertThatCall.parameters(), typeResolution, typeResolver);
                    break;
                default:
                    CCSMAssert.fail("Unexpected test framework: " + framework);
                    break;
			}
		}
	}

    /**
     * Cleans the JUnit 4 parameters to remove any optional leading parameter to produce a list of either two or
     * one parameters (for equals and null assertions, respectively).
     */
    private static List<List<IToken>> filterJunit4Parameters(MethodCall assertThatCall) {
        List<List<IToken>> methodParameters = assertThatCall.parameters();
        // JUnit 4 puts an optional message first. With three parameters, as in assertEquals(msg,
        // a, b), or two for a null assertion, as in assertNull(msg, x), the first one is dropped.
        // The three-argument delta form assertEquals(a, b, delta) also loses its first entry here.
        if (methodParameters.size() > 2 ||
                /* for a null assertion, a parameter count of 2 includes a leading message parameter */
                (JUNIT4_NULLED_ASSERTIONS.contains(assertThatCall.methodName()) && methodParameters.size() > 1)) {
            // The list is copied before the message is removed, so the list held by the call is
            // never modified.
            List<List<IToken>> cleanedParameters = new ArrayList<>(methodParameters);
            cleanedParameters.remove(0);
            methodParameters = cleanedParameters;
        }
        return methodParameters;
	}

    /**
     * Core logic of the check. Uses type resolution to compare the result types found in the <code>assertThat</code>
     * method call's parameter and in any subsequent instance assertion method calls, and creates a finding
     * if an incompatibility in their respective result type is found.
     * @param assertThatCall the call to <code>assertThat</code>.
     */
    private void checkAssertJCall(MethodCall assertThatCall, ITypeResolution typeResolution,
            JavaImportSensitiveTypeResolver typeResolver) {
		List<ChainedCall> chainedCalls = assertThatCall.findChainedCalls();
        if (chainedCalls.isEmpty()) {
			// Without chained calls, there is no comparison to check
			return;
		}

		// These are the positions of comparison calls in the chain, in order; the loop below
		// relies on that order for its early return.
		int[] chainMethodsToCompare = IntStream.range(0, chainedCalls.size())
				.filter(i -> ASSERTJ_CALLS.contains(chainedCalls.get(i).methodName())).toArray();
		if (chainMethodsToCompare.length == 0) {
			// Skip call chains that do not include comparisons
			return;
		}

        Optional<InferTypeResult> typeInAssertThat = JavaExpressionTypeExtractor.inferExpressionResultType(assertThatCall.entity(),
                assertThatCall.parameters().getFirst(), typeResolution, typeResolver);

        if (typeInAssertThat.isEmpty()) {
            return;
        }

        for (int chainMethodIndex : chainMethodsToCompare) {
            // One chain step that may have changed the type ends the whole loop, because every
            // later comparison comes after it as well.
            if (previousChainsMayHaveChangedType(chainedCalls, chainMethodIndex)) {
                // The asserted type may have been changed by a previous chained call,
                // so this and any further comparisons cannot be judged
				return;
			}

            ChainedCall chainedCall = chainedCalls.get(chainMethodIndex);
            Optional<InferTypeResult> typeInChainedCall = JavaExpressionTypeExtractor.inferExpressionResultType(assertThatCall.entity(),
                    chainedCall.parameters(), typeResolution, typeResolver);

			// A call whose argument type is unknown is skipped. A call without arguments, such as
			// isNull(), is still judged and gets a null type below.
			if (!typeInChainedCall.isEmpty()
					|| chainedCall.parameters().isEmpty()) {
				// Only judge calls whose parameter type is known or
				// that have no parameter at all

                Optional<String> findingsMessage = isIncompatibleComparison(chainedCall.methodName(),
                        typeInAssertThat.get(), typeInChainedCall.orElse(null));

				if (findingsMessage.isPresent()) {
					buildFinding(findingsMessage.get(),
						buildLocation()
							.forToken(chainedCall.callToken()))
						.createAndStore();
                    // Only the first finding per chain is reported, so one chain does not produce
                    // a null finding and a type finding at once.
                    return;
                }

				// This runs only when isIncompatibleComparison found nothing, so the broader
				// conditions are used only for calls that have an argument.
				if (typeInChainedCall.isPresent() && typesAreIncompatible(typeInAssertThat.get(),
                        typeInChainedCall.get(), true)) {
					buildFinding(INCOMPATIBLE_TYPES_FINDINGS_MESSAGE,
						buildLocation()
							.forToken(chainedCall.callToken()))
						.createAndStore();
				}
			}
		}
	}

    private void checkJunitAssertion(String assertMethod, ShallowEntity statement, List<List<IToken>> cleanedParameters,
                                     ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
        // Can be empty only if the matched call had no arguments at all; there is nothing to
        // check.
        if (cleanedParameters.isEmpty()) {
            return;
        }

        switch (assertMethod) {
            case "assertNull":
            case "assertNotNull":
                checkNulledAssertion(statement, cleanedParameters.getFirst(), typeResolution, typeResolver);
				break;
            case "assertEquals":
            case "assertNotEquals":
                checkJUnitEqualsAssertion(statement, cleanedParameters, typeResolution, typeResolver);
                break;
            default: break;
        }
    }

    private void checkJUnitEqualsAssertion(ShallowEntity statement, List<List<IToken>> methodParameters,
            ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
        // Guards against forms where fewer than two values are left after filtering.
        if (methodParameters.size() < 2) {
            return;
        }

        Optional<InferTypeResult> firstType = JavaExpressionTypeExtractor.inferExpressionResultType(statement,
                methodParameters.get(0), typeResolution, typeResolver);
        if (firstType.isEmpty()) {
            return;
        }

        Optional<InferTypeResult> secondType = JavaExpressionTypeExtractor.inferExpressionResultType(statement,
                methodParameters.get(1), typeResolution, typeResolver);
        if (secondType.isEmpty()) {
            return;
        }

        if (typesAreIncompatible(firstType.get(), secondType.get(), false)) {
            buildFinding(INCOMPATIBLE_TYPES_FINDINGS_MESSAGE,
                    buildLocation()
							.forEntity(statement))
						.createAndStore();
		}
	}

    private void checkNulledAssertion(ShallowEntity statement, List<IToken> parameters,
            ITypeResolution typeResolution, JavaImportSensitiveTypeResolver typeResolver) {
        Optional<InferTypeResult> parameterType = JavaExpressionTypeExtractor.inferExpressionResultType(statement,
                parameters, typeResolution, typeResolver);
        // An unknown type is never reported; only a type known to be non-null, such as a
        // primitive, gives a finding.
        if (parameterType.isPresent() && !parameterType.get().canBeNull()) {
            String message = INCOMPATIBLE_TYPES_FINDINGS_MESSAGE;
            if (parameterType.get().isPrimitive()) {
                message = INCOMPATIBLE_PRIMITIVE_FINDING_MESSAGE;
			}
            buildFinding(message, buildLocation().forEntity(statement)).createAndStore();
		}
	}

    /**
     * Defines if any previous chained calls might have changed the chained call's type, based on a set of default
     * value neutral methods.
     *
     * @param chainedCalls list of the chained calls called in the assertThat.
     * @param chainMethodIndex in index in the chained calls where the assertion or extracting chain being analyzed
     *                         is located.
     * @return <code>true</code> if a previous chained call might have changed the type, as the extracting types
     *         are not contained in the default value neutral list and/or receive parameters.
     */
    private static boolean previousChainsMayHaveChangedType(List<ChainedCall> chainedCalls, int chainMethodIndex) {
		for (int i = 0; i < chainMethodIndex; i++) {
			// A preceding call that is not known to be value-neutral but takes no arguments is
			// still treated as keeping the type; only neutral-unknown calls that have arguments
			// end the check.
			if (!EJavaTestFramework.ASSERT_J_VALUE_NEUTRAL_METHODS
                    .contains(chainedCalls.get(i).methodName()) &&
                    !chainedCalls.get(i).parameters().isEmpty()) {
				return true;
			}
		}
		return false;
	}

    /**
     * Defines if an assertJ assertion using the found component types is valid.
     *
     * @param assertionMethod name of the assertion method being checked.
     * @param assertThatType type found in the original assertThat parameter.
     * @param assertionClauseType type found in the assertion parameter. Can only be <code>null</code> if the assertion
     *                            has no parameter.
     *
     * @return an <code>Optional.empty()</code> result if the assertion is valid, or an <code>Optional.of</code> result
     *         with a finding message if it is not.
     */
    private static Optional<String> isIncompatibleComparison(String assertionMethod,
            InferTypeResult assertThatType, @Nullable InferTypeResult assertionClauseType) {
        // isEqualTo(null) and similar instance assertions with a null literal count as null checks
        // just like isNull().
        boolean isNullAssertion = ASSERTJ_NULLED_ASSERTIONS.contains(assertionMethod) ||
                (ASSERTJ_INSTANCE_ASSERTIONS.contains(assertionMethod)
                        && assertionClauseType != null && assertionClauseType.isNull());

        // The second part also catches a null argument to any comparison outside the instance
        // list, such as other matched calls.
        if (!assertThatType.canBeNull() && (isNullAssertion || assertionClauseType != null && assertionClauseType.isNull())) {
            return Optional.of(INCOMPATIBLE_PRIMITIVE_FINDING_MESSAGE);
        }

        // With no argument there is nothing left to compare beyond the null check above.
        if (assertionClauseType == null) {
            return Optional.empty();
        }

		// On equal types, the assertion is correct or can be a correct comparison
        if (assertThatType.getKnownBaseType().equals(assertionClauseType.getKnownBaseType())) {
            return Optional.empty();
		}

        // This narrow rule is checked both ways, so assertThat(5).isEqualTo("5") and
        // assertThat("5").isEqualTo(5) are both reported.
        if (!isNullAssertion && checkConditionBothWays(assertThatType, assertionClauseType, (a, b) -> {
            // The only clause that is identified as incorrect in the assertion is the
            // combination of primitive types and strings; in the rest of the cases the clause might be a
            // custom matcher or a type that is unknown to the current type resolution
            return a.isPrimitive() && b.isString();
        })) {
            return Optional.of(INCOMPATIBLE_TYPES_FINDINGS_MESSAGE);
        }

		return Optional.empty();
	}

    /**
     * Defines if two types are incompatible using a set of conservative conditions, because the check may not
     * be able to identify the specific type (such as when imports are not taken for the type, thus reducing the
     * type resolution knowledge).
     *
     * @param assertThatType type extracted from the first parameter of the comparison.
     * @param otherType type extracted from the second parameter of the comparison.
     * @param isAssertJ whether the comparison is being executed from an assertJ assertion. Some conditions are
     *                  relaxed for assertJ.
     *
     * @return <code>true</code> if any of the conditions is met.
     */
    private static boolean typesAreIncompatible(InferTypeResult assertThatType, InferTypeResult otherType,
                                                boolean isAssertJ) {
        for (BiFunction<InferTypeResult, InferTypeResult, Boolean> condition : INCOMPATIBLE_TYPES_CONDITIONS) {
            if (checkConditionBothWays(assertThatType, otherType, condition)) {
                return true;
            }
        }

		// We are comparing arrays, so the contents must match. If the base
        // types do not match, the arrays are not equal.
        if (assertThatType.isPrimitiveArray() && otherType.isPrimitiveArray()
                && !assertThatType.inferredType().equals(otherType.inferredType())) {
			return true;
		}

        // For assertJ only a String actual compared with a date is flagged, since the assertion
        // API can parse a String for a date actual. JUnit below checks both directions.
        if (isAssertJ && assertThatType.isString() && otherType.isDate()) {
			return true;
		}

        if (!isAssertJ && checkConditionBothWays(assertThatType, otherType, (a,b) ->
                a.isString() && b.isDate())) {
            return true;
        }
		return false;
	}

    // Gives a symmetric test: true if the condition holds for (a, b) or for (b, a).
    private static boolean checkConditionBothWays(InferTypeResult a, InferTypeResult b,
            BiFunction<InferTypeResult, InferTypeResult, Boolean> condition) {
        return condition.apply(a, b) || condition.apply(b, a);
    }

}
