/*
 * Reports Python classes and methods whose docstring is a string literal without triple quotes.
 * execute first collects candidate tokens from the unfiltered stream, then walks every method and
 * type entity that has children. For each one, findInvalidDocumentationComment takes the last
 * colon of the entity header and the first token of its first child. It then picks the first
 * candidate on the line directly after that colon which ends no later than that child token. Only
 * a string literal yields a finding, so a comment in that position suppresses it.
 */
package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.CollectionUtils;

/**
 * Checks, whether all documentation strings in the methods and classes are enclosed in triple quotes.
 */
@Check(id = "cqse-enclose-doc-strings-in-triple-quotes", languages = ELanguage.PYTHON, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class EncloseDocStringsInTripleQuotesCheck extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {
        // Collects every string literal not in triple quotes and every comment from the unfiltered
        // token stream, because the filtered view used for the AST may drop comments that sit where a
        // docstring would go.
        List<IToken> comments = getPossibleDocStringsWithoutTripleQuote();
        List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

        List<ShallowEntity> shallowEntities = ShallowEntityTraversalUtils
                .listEntitiesOfTypes(ast, Set.of(EShallowEntityType.METHOD, EShallowEntityType.TYPE));
        for (ShallowEntity entity : CollectionUtils.filter(shallowEntities, ShallowEntity::hasChildren)) {
            // Lambda entities are excluded from the docstring requirement even when they have
            // children.
            if ("lambda".equals(entity.getSubtype())) {
                continue;
            }
            findInvalidDocumentationComment(entity, comments).ifPresent(
                    iToken -> buildFinding("Documentation strings should be enclosed in triple quotes",
                            buildLocation().forToken(iToken)).createAndStore());
        }
    }

    private static Optional<IToken> findInvalidDocumentationComment(ShallowEntity entity, List<IToken> comments) {
        Optional<IToken> lastColonToken = getFinalColonToken(entity);
        if (lastColonToken.isEmpty()) {
            return Optional.empty();
        }

        List<ShallowEntity> childEntities = entity.getChildren();
        if (childEntities.isEmpty()) {
            return Optional.empty();
        }

        ShallowEntity firstChildEntity = childEntities.getFirst();
        List<IToken> startOwnTokens = firstChildEntity.ownStartTokens();
        // A first child without own start tokens gives no position to bound the candidate, so no
        // finding is made.
        if (startOwnTokens.isEmpty()) {
            return Optional.empty();
        }
        IToken firstChildToken = startOwnTokens.getFirst();

        return comments.stream().filter(comment -> isDocumentationComment(comment, lastColonToken.get(), firstChildToken)).findFirst().filter(
                comment -> comment.getType() == ETokenType.STRING_LITERAL);
    }

    private static boolean isDocumentationComment(IToken comment, IToken lastColonToken, IToken firstChildToken) {
        // A candidate on the colon's own line, or two or more lines below it, never counts.
        return lastColonToken.getLineNumber() == comment.getLineNumber() - 1
                && comment.getEndOffset() <= firstChildToken.getEndOffset();
    }

    private static Optional<IToken> getFinalColonToken(ShallowEntity entity) {
        List<IToken> tokens = entity.ownStartTokens();
        // The last colon is used because the header can hold earlier colons, as in def f(x: int)
        // -> str:. The method returns -1 when the header has no colon.
        int colonIndex = TokenStreamUtils.lastTokenMatching(tokens, ETokenType.COLON);
        if (colonIndex == -1) {
            return Optional.empty();
        }
        return Optional.of(tokens.get(colonIndex));
    }

    private List<IToken> getPossibleDocStringsWithoutTripleQuote() throws CheckException {
        return CollectionUtils.filter(context.getTokens(ECodeViewOption.UNFILTERED),
                EncloseDocStringsInTripleQuotesCheck::mayBeDocStringWithoutTripleQuotes);
    }

    private static boolean mayBeDocStringWithoutTripleQuotes(IToken token) {
        ETokenType type = token.getType();
        // The pattern is case-insensitive and spans newlines, and allows any run of r, u, b, f
        // prefixes before the triple quote. So R"""x""" is excluded, while "x" and r'x' remain
        // candidates. Comments are always kept so that they can shadow a string literal.
        return type == ETokenType.STRING_LITERAL && !token.getText().matches("(?is)[rubf]*(\"\"\"|''').*")
                || type.getTokenClass() == ETokenType.ETokenClass.COMMENT;
    }
}
