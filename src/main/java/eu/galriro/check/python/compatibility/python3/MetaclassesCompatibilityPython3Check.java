/*
 * Reports each assignment to the `__metaclass__` name found among the attribute entities of the
 * shallow-parsed Python file. execute collects those attribute entities, and processTokens runs a
 * token pattern over each entity's own start and end tokens, storing one finding per match.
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
 * Flags assignments to `__metaclass__` in Python modules
 * 
 * <p>
 * Use of magic variable `__metaclass__` cannot be expressed in Python 3, so another way of
 * declaring metaclasses should be used, in order to migrate an old Python 2 module to be
 * Python 3 compatible.
 */

@Check(id = "cqse-metaclasses-compatibility-python3",
languages = ELanguage.PYTHON,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)

public class MetaclassesCompatibilityPython3Check extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {

        // Only ATTRIBUTE entities are searched, so a `__metaclass__ =` that sits among the tokens
        // of another entity type is not reported.
        List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.ATTRIBUTE);

        for (ShallowEntity attribute : attributes) {
            // Start and end tokens are matched as separate lists, so a match never spans from one
            // list into the other.
            processTokens(attribute.ownStartTokens());
            processTokens(attribute.ownEndTokens());
        }
    }

    private void processTokens(List<IToken> tokens) {
        TokenPattern findingPattern = getFindingPattern();
        Iterable<TokenPatternMatch> matches = findingPattern.findAll(tokens);

        for (TokenPatternMatch currentMatch : matches) {

            List<IToken> metaclassTokens = currentMatch.groupTokens(0);
            String message = "Metaclasses are used in an incompatible way";
            buildFinding(message, buildLocation().forTokens(metaclassTokens)).createAndStore();
        }

    }

    private static TokenPattern getFindingPattern() {
        // The group covers only the name token, so the finding marks `__metaclass__` but not the
        // `=` that must follow it. A use such as `x = __metaclass__` has no EQ after the name and
        // is not matched.
        return new TokenPattern().tokenText("__metaclass__").group(0)
                .sequence(ETokenType.EQ);
    }

}
