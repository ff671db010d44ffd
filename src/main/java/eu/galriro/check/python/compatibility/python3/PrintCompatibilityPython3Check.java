/*
 * Reports Python 2 style print statements, where print is not followed by an opening parenthesis.
 * execute lists every statement entity of the shallow-parsed file, and processTokens searches each
 * entity's own start and end tokens separately, storing one finding per match.
 */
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
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Print method compatibility check with Python 3
 * <p>
 * Flags the print keyword when it is not followed by an opening parenthesis, e.g. print "Hello"
 * instead of print("Hello").
 */

@Check(id = "cqse-print-compatibility-python3",
languages = ELanguage.PYTHON,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class PrintCompatibilityPython3Check extends CheckImplementationBase {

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
        // The DOT guard skips attribute access such as obj.print, and the LPAREN guard skips call
        // syntax, so print "Hello" is flagged while print("Hello") is not. Only the print token is
        // in group 0, so the finding covers just that keyword.
        TokenPattern findingPattern = new TokenPattern().notPrecededBy(ETokenType.DOT)
                .tokenText("print").group(0).notFollowedBy(ETokenType.LPAREN);
        Iterable<TokenPatternMatch> matches = findingPattern.findAll(tokens);

        for (TokenPatternMatch currentMatch : matches) {

            List<IToken> printTokens = currentMatch.groupTokens(0);
            // One finding is stored per matching print token, so a token list with two bare print
            // tokens yields two findings.
            String message = "Print method is used in an incompatible way";
            buildFinding(message, buildLocation().forTokens(printTokens)).createAndStore();
        }

    }

}
