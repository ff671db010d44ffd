package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.jspecify.annotations.NonNull;

/**
 * Check for missing F strings.
 * <br/>
 * A Python F string literal is triggered through an "f" prefix before a string literal,
 * like {@code s = f"hello {world}"}. Forgetting to prefix a string with "f" while trying to
 * construct F strings with expressions leads to absolute nonsense being put into variables.
 * <br/><br/>
 * Forgetting to include the "f" is a very common problem. The use of e.g. f-strings is
 * considered to be good practice in Python.
 */
@Check(id = "cqse-missing-f-string-prefix", languages = ELanguage.PYTHON, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingFStringPrefixCheck extends CheckImplementationBase {

    private static final String FINDING_MESSAGE = "Missing f-String prefix";

    private static final char OPENING_BRACE = '{';
    private static final char CLOSING_BRACE = '}';
    /**
     * Value indicating no curly brace was opened.
     */
    private static final int NO_OPENING_BRACE = -1;
    private static final int STRING_LITERAL_GROUP_INDEX = 0;
    // Prefixes are compared against the lowercased token text, so "F", "RF" and "Rf" are also
    // treated as f-strings. A "fr" prefix does not match either entry.
    private static final Set<String> F_STRING_PREFIXES = Set.of("f", "rf");
    private static final String STRING_FORMAT_IDENTIFIER_NAME = "format";

    /**
     * matches string literal followed by ".format"
     * {@code "0}" is the group containing the complete string
     * {@code "{}".format()}
     * {@code "{}" + "{0}" + "{0}".format()}
     */
    private static final TokenPattern STRING_FORMAT_PATTERN =
            new TokenPattern().sequence(ETokenType.STRING_LITERAL).group(STRING_LITERAL_GROUP_INDEX)
                    .repeated(new TokenPattern().alternative(ETokenType.STRING_LITERAL, ETokenType.PLUS, ETokenType.RPAREN))
                    .sequence(ETokenType.DOT)
                    .regex(STRING_FORMAT_IDENTIFIER_NAME);

    private static final String SELF_REFERENCE_WORD = "self";
    private static final int SELF_REFERENCE_GROUP_INDEX = 1;
    private static final TokenPattern SELF_REFERENCE_CALL_PATTERN =
            new TokenPattern().regex(SELF_REFERENCE_WORD)
                    .group(SELF_REFERENCE_GROUP_INDEX)
                    .repeatedAtLeastOnce(
                            new TokenPattern().sequence(ETokenType.DOT, ETokenType.IDENTIFIER)
                                    .skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true))
                    .group(SELF_REFERENCE_GROUP_INDEX);

    // Maps each scope entity to the names it declares; filled in a first pass over all entities so
    // the second pass can see names declared anywhere up the parent chain.
    private final SetMap<ShallowEntity, String> declaredIdentifierNamesByEntity = new SetMap<>();
    // Reset for each processed entity and read by the per-expression validation, so processEntity
    // must set it before any token is analysed.
    private Set<String> declaredIdentifiersInCurrentScope;

    @Override
    public void execute() throws CheckException {
        // The check instance may run on several files, so names from a previous run must not leak
        // into this one.
        declaredIdentifierNamesByEntity.clear();
        List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());

        /*
        This code does not consider method/class parameters which are not part of the entity.
         */

        List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypes(ast,
                Set.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE,
                        EShallowEntityType.STATEMENT));
        for (ShallowEntity entity : entities) {
            declaredIdentifierNamesByEntity.addAll(entity, variableNamesForEntityScope(entity));
            // Methods also add their own name and statements their declared names to the enclosing
            // scope, making them visible to siblings.
            declaredIdentifierNamesByEntity.addAll(entity.getParent(), variableNamesForParentScope(entity));
        }
        entities = ShallowEntityTraversalUtils.listEntitiesOfTypes(ast,
                Set.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
        for (ShallowEntity entity : entities) {
            processEntity(entity);
        }
    }

    // A class is visible by its own name inside its body; a method contributes its declared
    // variables to its own scope.
    private static Set<String> variableNamesForEntityScope(@NonNull ShallowEntity entity) {
        return switch (entity.getType()) {
        case TYPE:
            String className = Objects.requireNonNull(entity.getName(), "class name must not be null");
            yield Set.of(className);
        case METHOD:
            yield declaredVariableNamesForEntity(entity);
        default:
            yield CollectionUtils.emptySet();
        };
    }

    private static Set<String> declaredVariableNamesForEntity(@NonNull ShallowEntity entity) {
        List<IToken> tokens = LanguageFeatureParser.PYTHON.getDeclaredVariableNames(entity);
        return tokens.stream().map(IToken::getText).collect(Collectors.toSet());
    }

    private static Set<String> variableNamesForParentScope(@NonNull ShallowEntity entity) {
        return switch (entity.getType()) {
        case TYPE:
            yield CollectionUtils.emptySet();
        case METHOD:
            // If the method has a name only that name goes to the parent; its local variables are
            // added to the parent only when the name is null.
            String methodName = entity.getName();
            if (methodName != null) {
                yield Set.of(methodName);
            }
            yield declaredVariableNamesForEntity(entity);
        default:
            yield declaredVariableNamesForEntity(entity);
        };
    }

    /**
     * Processing steps:
     * <ol>
     *     <li>Collect all found variable names for the current scope.</li>
     *     <li>Analyse tokens for potential f-String candidates.</li>
     * </ol>
     */
    private void processEntity(@NonNull ShallowEntity entity) {
        declaredIdentifiersInCurrentScope = getDeclaredIdentifiersInScopeOfEntity(entity);
        processTokens(entity.ownStartTokens());
        if (entity.hasChildren()) {
            processTokens(entity.ownEndTokens());
        }
    }

    private @NonNull Set<String> getDeclaredIdentifiersInScopeOfEntity(@NonNull ShallowEntity scopeEntity) {
        Set<String> identifiers = new HashSet<>();
        // Walks from the entity up to the root, so names declared in any enclosing scope count as
        // visible.
        for (ShallowEntity entity = scopeEntity; entity != null; entity = entity.getParent()) {
            Set<String> identifiersFromEntity = declaredIdentifierNamesByEntity.getCollection(entity);
            if (identifiersFromEntity != null) {
                identifiers.addAll(identifiersFromEntity);
            }
        }
        return identifiers;

    }

    private void processTokens(@NonNull List<IToken> tokens) {
        // Literals already carrying an f prefix are skipped since they need no finding.
        List<IToken> stringLiterals = tokens.stream().filter(
                        token -> token.getType() == ETokenType.STRING_LITERAL
                                && F_STRING_PREFIXES.stream().noneMatch(
                                prefix -> token.getText().toLowerCase().startsWith(prefix)))
                .collect(Collectors.toList());
        List<IToken> stringFormats = stringLiteralsFromPatternMatch(STRING_FORMAT_PATTERN, tokens);

        // Literals that feed a ".format" call legitimately use braces as placeholders and are
        // excluded.
        stringLiterals.removeAll(stringFormats);
        for (IToken stringLiteral : stringLiterals) {
            analyseStringToken(stringLiteral);
        }
    }

    private static @NonNull List<IToken> stringLiteralsFromPatternMatch(@NonNull TokenPattern tokenPattern,
            @NonNull List<IToken> tokens) {
        List<IToken> result = new ArrayList<>();
        for (TokenPatternMatch match : tokenPattern.findAll(tokens)) {
            result.addAll(match.groupTokens(STRING_LITERAL_GROUP_INDEX));
        }
        return result;
    }

    private void analyseStringToken(@NonNull IToken token) {
        if (isPotentiallyFString(token)) {
            buildFinding(FINDING_MESSAGE, buildLocation().forToken(token)).createAndStore();
        }
    }

    private boolean isPotentiallyFString(@NonNull IToken token) {
        /*
        abort when no braces are used, no f-string
         */
        List<String> expressions = extractFStringExpressions(token.getText());
        // Without any braced expression the literal cannot be a forgotten f-string.
        if (expressions.isEmpty()) {
            return false;
        }
        // Every braced expression must look like valid f-string content; one unknown name clears
        // the literal.
        return expressions.stream().allMatch(this::isValidFStringExpression);
    }

    private static @NonNull List<String> extractFStringExpressions(@NonNull String stringContent) {
        List<String> expressions = new ArrayList<>();
        /*
         *  has the index of an encountered opening curly brace, resets whenever a closing brace is encountered to
         *  detect empty expressions {}
         */
        int openingBraceIndex = NO_OPENING_BRACE;
        for (int i = 0; i < stringContent.length(); i++) {
            char currentChar = stringContent.charAt(i);

            if (currentChar == OPENING_BRACE) {
                // A later opening brace replaces an earlier one, so "{{a}" yields "a"; braces
                // never nest.
                openingBraceIndex = i;
            } else if (currentChar == CLOSING_BRACE && openingBraceIndex != NO_OPENING_BRACE) {
                // For "x{ab}" the brace is at 1 and the closer at 4, giving substring(2, 4) =
                // "ab"; "{}" yields an empty expression.
                String expression = stringContent.substring(openingBraceIndex + 1, i);
                expressions.add(expression);
                // reset to other value
                openingBraceIndex = NO_OPENING_BRACE;
            }
        }

        return expressions;
    }

    /**
     * Introspects the provided string expression of a potential f-String.
     * <p>
     * The expression is accepted if it contains identifiers and each of them is declared in the current scope,
     * is a called built-in function or is part of an instance variable call via {@code self}.
     *
     * @param expression f-String expression without braces
     * @return true, if the expression might stem from an f-String, false otherwise.
     */
    private boolean isValidFStringExpression(@NonNull String expression) {
        List<IToken> tokens = ScannerUtils.getTokens(expression, ELanguage.PYTHON, context.getUniformPath());

        List<IToken> identifiers = tokens.stream().filter(token -> token.getType().isIdentifier()).toList();
        // Empty or literal-only expressions such as "{}" or "{0}" are format placeholders, not
        // f-string content.
        if (identifiers.isEmpty()) {
            return false;
        }

        Set<IToken> instanceVariableCalls = extractInstanceVariableCalls(tokens);
        Set<IToken> builtInFunctionCalls = extractBuiltInFunctionCalls(tokens);

        for (IToken identifier : identifiers) {
            String name = identifier.getText();
            boolean isDeclaredIdentifier = declaredIdentifiersInCurrentScope.contains(name);
            boolean isBuiltInName = builtInFunctionCalls.contains(identifier);
            boolean isPartOfInstanceVariableCall = instanceVariableCalls.contains(identifier);
            boolean isValid = isDeclaredIdentifier || isBuiltInName || isPartOfInstanceVariableCall;
            if (!isValid) {
                return false;
            }
        }

        return true;
    }

    private static Set<IToken> extractBuiltInFunctionCalls(List<IToken> tokens) {
        Set<IToken> builtInCalls = new HashSet<>();
        // Stops one early because each candidate needs a following token to confirm the call
        // parenthesis.
        for (int i = 0; i < tokens.size() - 1; i++) {
            IToken token = tokens.get(i);

            // A built-in name only counts when directly called; a bare built-in name is treated
            // like any other identifier.
            if (LanguageFeatureParser.PYTHON.isBuiltInName(
                    token.getText()) && tokens.get(i + 1).getType() == ETokenType.LPAREN) {
                builtInCalls.add(token);
            }
        }

        return builtInCalls;
    }

    private static Set<IToken> extractInstanceVariableCalls(List<IToken> tokens) {
        Set<IToken> instanceVariableCallTokens = new HashSet<>();
        // The group covers "self" and every ".name" part including parentheses in between, so
        // attribute names need no declaration.
        for (TokenPatternMatch match : SELF_REFERENCE_CALL_PATTERN.findAll(tokens)) {
            List<IToken> groupTokens = match.groupTokens(SELF_REFERENCE_GROUP_INDEX);
            instanceVariableCallTokens.addAll(groupTokens);
        }

        return instanceVariableCallTokens;
    }

}
