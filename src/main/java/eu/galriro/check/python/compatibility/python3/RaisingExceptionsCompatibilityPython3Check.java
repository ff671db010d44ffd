/*
 * Reports raise statements in the Python 2 form raise E, V within the statements of a Python file.
 * execute lists every statement entity and hands its own start and end tokens to processTokens,
 * which runs the token pattern on each list and stores one finding per match.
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
 * Flags raise statements in Python modules that use the Python 2 form
 * 
 * <p>
 * A raise keyword followed by an identifier and a comma (raise E, V) is not valid in Python 3.
 */

@Check(id = "cqse-raising-exceptions-compatibility-python3",
languages = ELanguage.PYTHON,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class RaisingExceptionsCompatibilityPython3Check extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {
            processTokens(statement.ownStartTokens());
            // End tokens are matched separately from start tokens, so the keyword and the
            // identifier-comma pair must be in the same list.
            processTokens(statement.ownEndTokens());
        }
    }

    private void processTokens(List<IToken> tokens) {
        // Only the raise keyword is in group 0; the identifier and comma after it are required but
        // are not part of the finding location. raise ValueError, msg matches, while raise
        // ValueError(msg) does not because LPAREN follows the identifier, and raise mod.Error, msg
        // does not because DOT follows mod.
        TokenPattern findingPattern = new TokenPattern().sequence(ETokenType.RAISE).group(0)
                .sequence(ETokenType.IDENTIFIER, ETokenType.COMMA);
        Iterable<TokenPatternMatch> matches = findingPattern.findAll(tokens);

        for (TokenPatternMatch currentMatch : matches) {

            List<IToken> exceptionRaisingTokens = currentMatch.groupTokens(0);
            String message = "Raising exceptions is used in an incompatible way";
            buildFinding(message, buildLocation().forTokens(exceptionRaisingTokens))
                    .createAndStore();
        }

    }

}
