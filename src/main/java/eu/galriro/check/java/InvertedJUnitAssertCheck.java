/*
 * Looks for `assertTrue(!x)` and `assertFalse(!x)` by token position. It visits every statement
 * entity in the syntax tree and keeps only those whose own start tokens contain a NOT token. It
 * reports a statement when its first token starts with one of the two assertion names and its
 * third token is "!". Each finding suggests the opposite assertion for the whole statement.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * This CQSE Java Check checks if <code>assertTrue()</code> or <code>assertFalse()</code> statements include an
 * inverted condition, i.e, <code>assertTrue(!(X))</code> instead of <code>assertFalse(X)</code>, and vice-versa,
 * which is better readable.
 */
@Check(id = "cqse-inverted-junit-assert", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class InvertedJUnitAssertCheck extends CheckImplementationBase {

	// Both names are matched as prefixes of a statement's first token text and are also used in
	// the finding message.
	private static final String ASSERT_TRUE = "assertTrue";
    private static final String ASSERT_FALSE = "assertFalse";

    @Override
    public void execute() throws CheckException {
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()),
                EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : statements) {
            // This is a cheap pre-filter. Statements without a NOT among their own start tokens
            // are skipped before their tokens are inspected.
            if (!TokenStreamUtils.contains(statement.ownStartTokens(), ETokenType.NOT)) {
                continue;
            }
            processEntity(statement);
        }
    }

    /**
     * Checks if the third token is "!" and finds inverted assertions.
     */
    private void processEntity(ShallowEntity entity) {
        UnmodifiableList<IToken> includedTokens = entity.includedTokens();
        // Index 2 assumes the layout `assertTrue ( ! ...`, and the size check guards that access.
        // A qualified `Assert.assertTrue(!x)` has `Assert` as its first token and is not matched.
        if (includedTokens.size() > 2 && "!".equals(includedTokens.get(2).getText())) {
            String tokenText = includedTokens.get(0).getText();
            if (tokenText.startsWith(ASSERT_TRUE)) {
                // The current assertion and its opposite are passed in the same order in both
                // branches, so the message always suggests the inverse.
                createAssertFinding(entity, ASSERT_TRUE, ASSERT_FALSE);
            } else if (tokenText.startsWith(ASSERT_FALSE)) {
                createAssertFinding(entity, ASSERT_FALSE, ASSERT_TRUE);
            }
        }
    }

    /**
     * Creates finding.
     */
    private void createAssertFinding(ShallowEntity entity, String currentAssert, String expectedAssert) {
        // For example, `assertTrue(!x)` yields "`assertTrue` with inverted condition should be
        // `assertFalse`", located on the whole statement.
        buildFinding("`" + currentAssert + "` with inverted condition should be `" + expectedAssert + "`",
                buildLocation().forEntity(entity)).createAndStore();
    }
}
