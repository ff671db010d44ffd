/*
 * Reports AssertJ assertion chains in test code that end with a call which only configures the
 * assertion, such as a description or comparator, so no actual check is made. execute returns
 * early when the file imports no AssertJ, then builds a type resolver from the file's root entity
 * so the matcher can find assertThat-style, assertWith, then and given calls on AssertJ's
 * assertion types. analyzeAssertJCall then inspects the last call chained onto each match.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.EJavaTestFramework;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** 
 * This check verifies that also an assertion is added after setting up the parameters of an {@link Assertions#assertThat} call.
 */

@Check(id = "java:S5833", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, target = ECheckTarget.TEST_CODE)
public class AssertJContextSetupCheck extends CheckImplementationBase {
    
    private static final Predicate<String> IS_ASSERT_J_NON_ASSERTION_METHOD = isAssertJNonAssertionMethod();
    
    /** Looks for methods that modify the state of an {@link AbstractAssert} instead of performing more assertions on it. */
    private static Predicate<String> isAssertJNonAssertionMethod() {
        // Names in this set must match exactly, while the prefixes match with startsWith:
        // usingRecursiveComparison and filteredOnNull both count as configuration, whereas
        // isEqualTo does not.
        Set<String> exactMethodNames = Set.of("as", "describedAs", "overridingErrorMessage", "extracting",
                "withFailMessage", "withRepresentation", "withStrictTypeChecking", "withEqualsForFields",
                "withEqualsForType", "withErrorMessageForFields", "withErrorMessageForType", "withIgnoredFields",
                "withIntrospectionStrategy", "withEqualForFields", "withComparatorForFields", "withEqualForType",
                "withComparatorForType", "withComparedFields", "withThrowableOfType", "withType");
        Set<String> methodPrefixes = Set.of("using", "filteredOn");
        return methodName -> exactMethodNames.contains(methodName) ||
                methodPrefixes.stream().anyMatch(methodName::startsWith);
    }
    
    private static final String FINDING_MESSAGE = "Add an assertion predicate after calling this method";
    
    /**
     * assertThat.* is written with a trailing wildcard to cover names beginning with assertThat,
     * next to the plain names assertWith, then and given.
     */
    private static final JavaMethodCallMatcher ASSERT_J_CALL_MATCHER = JavaMethodCallMatcher.create()
            .onTypes(EJavaTestFramework.ASSERT_J.getAssertionTypes()).withTargetMethodNames("assertThat.*", "assertWith",
                    "then", "given");

    @Override
    public void execute() throws CheckException {
        if (LanguageFeatureParser.JAVA.getTestFrameworkImports(getRootChildren())
                .getCollectionOrEmpty(EJavaTestFramework.ASSERT_J).isEmpty()) {
            return;
        }

        JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));
        for (JavaMethodCallMatcher.MethodCall assertionCall : ASSERT_J_CALL_MATCHER.find(context, typeResolver)) {
            analyzeAssertJCall(assertionCall);
        }
    }

    private void analyzeAssertJCall(JavaMethodCallMatcher.MethodCall assertJCall) {
        // An assertion that is returned or stored in a variable can receive its check later,
        // outside this statement, so it is not judged here.
        if (CLikeCheckUtils.isReturnStatementOrVariableDeclaration(assertJCall.entity())) {
            return;
        }

        List<JavaMethodCallMatcher.ChainedCall> chainedCalls = assertJCall.findChainedCalls();
        // A bare assertThat(x) with nothing chained is left alone.
        if (chainedCalls.isEmpty()) {
            return;
        }

        // Only the last chained call decides: assertThat(x).as("d") is reported at the token of
        // as, while assertThat(x).as("d").isEqualTo(1) passes because isEqualTo ends the chain.
        if (IS_ASSERT_J_NON_ASSERTION_METHOD.test(chainedCalls.getLast().methodName())) {
            buildFinding(FINDING_MESSAGE, buildLocation().forToken(chainedCalls.getLast().callToken())).createAndStore();
        }
    }
}
