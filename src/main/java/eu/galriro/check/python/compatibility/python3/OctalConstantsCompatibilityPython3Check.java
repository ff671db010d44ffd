/*
 * Reports integer literals written with a leading zero, the Python 2 octal form, in the statements
 * of a Python file. execute lists every statement entity and passes its own start and end tokens
 * to processTokens, which stores one finding per pattern match.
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
import eu.galriro.check.framework.util.tokens.RegexPattern;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

/**
 * Flags zero-prefixed octal constants in Python modules
 * <p>
 * All the zero-prefixed integer literals should not be used
 * <p>
 * Example: 010 (that's 8 in decimal), it's a syntax error in Python 3
 * <p>
 * Old syntax 0777
 * <p>
 * New syntax 0o777
 */

@Check(id = "cqse-octal-constants-compatibility-python3",
languages = ELanguage.PYTHON,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class OctalConstantsCompatibilityPython3Check extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> allStatements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

        for (ShallowEntity statement : allStatements) {
            // Each token list is matched on its own, so the zero and the literal after it must be
            // in the same list to be reported.
            processTokens(statement.ownStartTokens());
            processTokens(statement.ownEndTokens());
        }
    }

    private void processTokens(List<IToken> tokens) {
        // The pattern needs a token whose whole text is exactly 0, directly followed by an
        // integer-literal token, e.g. 0 then 777; a token such as 0o777 fails the anchored regex.
        // Both tokens are in group 0, so the finding spans the pair.
        TokenPattern findingPattern = new TokenPattern()
                .sequence(new RegexPattern("^0$"), ETokenType.INTEGER_LITERAL).group(0);
        Iterable<TokenPatternMatch> matches = findingPattern.findAll(tokens);

        for (TokenPatternMatch currentMatch : matches) {

            List<IToken> octalTokens = currentMatch.groupTokens(0);
            String message = "Zero as octal prefix is not allowed in Python 3";
            buildFinding(message, buildLocation().forTokens(octalTokens)).createAndStore();
        }

    }

}
