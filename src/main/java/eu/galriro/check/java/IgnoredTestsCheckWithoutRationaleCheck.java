/*
 * Reports disabled JUnit tests that give no reason, in test code only. It first asks
 * DisabledJunitCheckUtils for disabled tests found in the syntax tree and reports each one whose
 * rationale is null. It then finds single-argument `Assume.assumeTrue`/`assumeFalse` calls whose
 * argument is a boolean constant that makes the assumption fail on every run, which skips the test
 * silently. Both passes store findings on the same check through buildFinding and createAndStore.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.java.DisabledJunitCheckUtils.DisabledJUnitCheck;

import java.util.List;
import java.util.Set;

/**
 * This CQSE Java Check is used to identify unit tests that are deactivated via
 * a JUnit annotation without providing a rationale for the deactivation, or via
 * a JUnit assumption that is called with a boolean constant.
 */
@Check(id = "java:S1607", languages = ELanguage.JAVA, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE }, target = ECheckTarget.TEST_CODE)
public class IgnoredTestsCheckWithoutRationaleCheck extends CheckImplementationBase {

    /**
     * Matches calls to {@code Assume.assumeTrue} and {@code Assume.assumeFalse}
     * with a single parameter.
     */
    private static final JavaMethodCallMatcher NON_CONFORMING_JUNIT_ASSUME_CALLS =
            JavaMethodCallMatcher.create().onTypes("org.junit.Assume").withTargetMethodNames(
                    "assumeTrue", "assumeFalse").withParameterCount(1);

    @Override
    public void execute() throws CheckException {
        // Code that is not test code produces no findings from either pass.
        if (!context.isTestCode()) {
            return;
        }

        flagDisabledTests();
        flagConstantAssertions();
    }

    /**
     * Finds tests that are disabled without rationale.
     */
    private void flagDisabledTests() throws CheckException {
        List<DisabledJUnitCheck> disabledJunitTests = DisabledJunitCheckUtils
                .findDisabledJunitTests(context.getAbstractSyntaxTree(getCodeViewOption()));

        for (DisabledJUnitCheck disabledJunitTest : disabledJunitTests) {
            // Only a null rationale is reported. Any non-null rationale, whatever its text,
            // suppresses the finding.
            if (disabledJunitTest.rationale() == null) {
                // The annotation text is prefixed with "@" in the message. The finding is placed
                // on the first line of the disabled entity.
                buildFinding(
                        "Either add an explanation about why this test is skipped "
                                + "or remove the `@" + disabledJunitTest.annotation() + "` annotation",
                        buildLocation().forEntityFirstLine(disabledJunitTest.entity())).createAndStore();
            }
        }
    }

    /**
     * Finds tests that use constant assumptions that will result in a disabled test when the test runs.
     */
    private void flagConstantAssertions() throws CheckException {
        // The resolver is built from the root entity so the matcher can resolve whether a call's
        // target type is `org.junit.Assume` through the file's imports.
        JavaImportSensitiveTypeResolver typeResolver =
                new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));

        for (JavaMethodCallMatcher.MethodCall assumeCall : NON_CONFORMING_JUNIT_ASSUME_CALLS.find(context,
                typeResolver)) {
            // Only calls whose entity's direct parent is a METHOD are judged. A call inside a
            // nested block, or one with no parent, is skipped.
            if (assumeCall.entity().getParent() == null
                    || assumeCall.entity().getParent().getType() != EShallowEntityType.METHOD) {
                continue;
            }

            // The first argument's tokens are joined into one string and compared exactly.
            // `Boolean.FALSE` therefore matches, but `(false)` or `!true` does not.
            String parameterValue = TokenStreamTextUtils.concatTokenTexts(assumeCall.parameters().getFirst());
            String calledMethod = assumeCall.token().getText();

            // `assumeTrue(false)` and `assumeFalse(true)` can never hold, so the test is skipped
            // on every run. Constants that always pass, such as `assumeTrue(true)`, are not
            // reported.
            if ((calledMethod.equals("assumeTrue") && Set.of("false", "Boolean.FALSE").contains(parameterValue))
                    || (calledMethod.equals("assumeFalse")
                            && Set.of("true", "Boolean.TRUE").contains(parameterValue))) {
                // The finding points at the first token of the constant argument rather than at
                // the method name.
                buildFinding("This assumption is called with a boolean constant; remove it or, to skip this test " +
                        "use an `@Ignore`/`@Disabled` annotation in combination " +
                        "with an explanation about why it is skipped",
                        buildLocation().forToken(assumeCall.parameters().getFirst().getFirst()))
                        .createAndStore();
            }
        }
    }

}
