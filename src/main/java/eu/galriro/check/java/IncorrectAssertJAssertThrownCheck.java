package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.JavaMethodCallMatcher.MethodCall;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;

/**
 * This CQSE Java Check flags calls to {@code Assertions.assertThatThrownBy}
 * that are not chained, returned or saved to a variable. Such an {@code assertThatThrownBy} call does not include
 * any test for the thrown exception and thus is redundant.
 */
@Check(id = "java:S5958", languages = ELanguage.JAVA, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION }, target = ECheckTarget.TEST_CODE)
public class IncorrectAssertJAssertThrownCheck extends CheckImplementationBase {

    private static final JavaMethodCallMatcher ASSERT_THAT_THROWN_BY_CALLS = JavaMethodCallMatcher.create()
            .onTypes("org.assertj.core.api.Assertions").withTargetMethodNames("assertThatThrownBy");

    @Override
    public void execute() throws CheckException {
        // One resolver per file. It uses this file's imports to tell Assertions.assertThatThrownBy
        // from other methods with the same name.
        ShallowEntity rootEntity = context.getRootEntity(getCodeViewOption());
        JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(rootEntity);

            for (MethodCall assertCall : ASSERT_THAT_THROWN_BY_CALLS.find(context, typeResolver)) {

                // If the call is not stored in a variable, returned or part of a call
                // chain, the thrown exception is never tested.
                boolean doesCallChainRemainAccessible = CLikeCheckUtils.isReturnStatementOrVariableDeclaration(assertCall.entity());
                // A call is reported only when both hold. It must not be returned or stored, and
                // it must have no chained call such as isInstanceOf. A bare statement like
                // assertThatThrownBy(() -> run()); still fails if nothing is thrown but never
                // checks the exception type.
                if (!doesCallChainRemainAccessible && assertCall.findChainedCalls().isEmpty()) {
                    // The finding is placed on the method name token, not on the whole statement.
                    buildFinding("Test further the exception raised by this `assertThatThrownBy` call",
                            buildLocation().forToken(assertCall.token()))
                            .createAndStore();
                }
            }
        }

}
