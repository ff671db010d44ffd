package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Flags long integer literals that are incompatible with Python 3
 * <p>
 * All long integer literals with uppercase "L" are flagged
 * <p>
 * Non-flagged cases: Long integer literals with lower case "l" and integer literals of arbitrary
 * size 
 * 
 * <p>
 * Changes for the upgrade of Python 2 to 3
 * <p>
 * The syntax for long integers has changed from `<number>L` to `<number>`, so the trailing `L` on
 * the long integers was removed. You should use a regular expression such as `(\d+)[lL]` to
 * fix the literals, replacing that with `\1`.
 */

@Check(id = "cqse-long-integers-compatibility-python3",
languages = ELanguage.PYTHON,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class LongIntegersCompatibilityPython3Check extends CheckImplementationBase {

    /**
     * Statements are searched through their start and end tokens as two separate lists, so a
     * pattern whose tokens straddle both lists is never matched.
     */
    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {
            processTokens(statement.ownStartTokens());
            processTokens(statement.ownEndTokens());
        }
    }

    private void processTokens(List<IToken> tokens) {
        // Only a token with text exactly "L" right after an integer literal matches, so a
        // lowercase "l" suffix is never flagged.
        TokenPattern findingPattern = getFindingPattern();
        Iterable<TokenPatternMatch> matches = findingPattern.findAll(tokens);

        for (TokenPatternMatch currentMatch : matches) {

            List<IToken> longIntegerTokens = currentMatch.groupTokens(0);
            String message = "Long suffix is not supported in Python 3";
            
            // The finding spans both the literal and the "L" token, because group 0 covers the
            // whole sequence.
            buildFinding(message, buildLocation().forTokens(longIntegerTokens)).createAndStore();
        }

    }

    private static TokenPattern getFindingPattern() {
        // The pattern is rebuilt on every call, so changing it here affects every statement list
        // alike.
        return new TokenPattern().sequence(ETokenType.INTEGER_LITERAL,
                new RegexPattern("^L$")).group(0);
    }

}
