/*
 * Reports statements that follow a break, continue, raise, return or throw in the same block and
 * so can never run. execute collects every simple statement whose own start tokens hold an exit
 * token, plus every statement of subtype return, and hands each one to processEntity.
 * processEntity skips exits that come from a macro, C# yield statements, and a throw or return
 * that belongs to an elvis or ?? expression. It then takes the siblings after the exit, up to the
 * next case, default or label, and reports them as one range. The lines of each reported range go
 * into seenLocations, so an exit starting inside an already reported range produces no second
 * finding.
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@Check(id = "cqse-unreachable-code-after-exit-statement",
        languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
                ELanguage.C, ELanguage.CS, ELanguage.ESQL,
                ELanguage.GROOVY, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN,
                ELanguage.OBJECTIVE_C, ELanguage.PHP, ELanguage.XTEND,
                ELanguage.PYTHON, ELanguage.GO }, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class UnreachableCodeAfterExitStatementCheck extends CheckImplementationBase {

    // Token types that mark a simple statement as an exit; the macro check also uses them to find
    // which token of the statement is the exit.
    private static final EnumSet<ETokenType> EXIT_STATEMENT_TOKENS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE,
            ETokenType.RAISE, ETokenType.RETURN,
            ETokenType.THROW);

    // Meta subtypes that end the unreachable run: a case, default or label starts code that
    // control can reach by another path, so the run stops before it.
    private static final Set<String> ALLOWED_META_SUBTYPES = Set.of("case", "default", "label");

    // Line numbers already covered by a reported range; an exit statement whose start line is
    // among them is skipped.
    private final Set<Integer> seenLocations = new HashSet<>();

    private static boolean isAllowedStatement(@NonNull ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.META && ALLOWED_META_SUBTYPES.contains(entity.getSubtype());
    }

    // Requires a non-empty list whose first entity has own start tokens; the returned token is
    // where the finding starts.
    private static @NonNull IToken getFirstToken(@NonNull List<ShallowEntity> entities) {
        return entities.getFirst().ownStartTokens().getFirst();
    }

    private static @Nullable IToken getLastToken(@NonNull List<ShallowEntity> entities) {
        ShallowEntity lastEntity = entities.getLast();
        // The end token index is exclusive, so the entity's last token sits one before it: an
        // entity ending at index 42 ends with token 41. If that index falls outside the file's
        // tokens, as with an end index of 0, null is returned and the caller reports nothing.
        int lastIndex = lastEntity.getEndTokenIndex() - 1;
        if (CollectionUtils.isValidIndex(lastIndex, lastEntity.getAllTokensOfFile())) {
            return lastEntity.getAllTokensOfFile().get(lastIndex);
        }
        return null;
    }

    @Override
    protected ECodeViewOption getCodeViewOption() {
        // The syntax tree and the token indices used throughout belong to the preprocessed,
        // filtered view, which isAffectedByPreprocessing compares against the raw filtered tokens.
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    @Override
    public void execute() throws CheckException {
        // Lines remembered from an earlier run must not suppress findings in this one.
        seenLocations.clear();
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
                context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
        for (ShallowEntity statement : statements) {
            // A simple statement qualifies only through an exit token in its own start tokens,
            // while a return statement qualifies by its subtype alone.
            if (("simple statement".equals(statement.getSubtype())
                    && TokenStreamUtils.containsAny(statement.ownStartTokens(), EXIT_STATEMENT_TOKENS))
                    || "return".equals(statement.getSubtype())) {
                processEntity(statement);
            }
        }
    }

    // Finds the siblings that follow entity under its parent, drops those that cannot be flagged,
    // and reports the rest as one finding spanning from the first one's first token to the last
    // one's last token.
    private void processEntity(ShallowEntity entity) throws CheckException {
        // ignore exits inside of macro expansions here, only those can get unreachable through
        // macro code selection for instance
        if (exitTokenIsFromMacro(entity) || isCsYieldStatement(entity)
                // ignore "throw" or "return" after an elvis or null-coalescing operator, because it belongs to that expression
                || isElvisFollowedByThrowOrReturnKotlin(entity) || isThrowAfterNullCoalescingOperator(entity)) {
            return;
        }

        // skip if the first location has already been seen
        if (seenLocations.contains(entity.getStartLine())) {
            return;
        }

        ShallowEntity parent = entity.getParent();
        if (parent == null) {
            return;
        }

        UnmodifiableList<ShallowEntity> siblings = parent.getChildren();

        // Siblings are matched by identity, so the list starts at the exit statement itself and
        // ends before the first case, default or label. For example, [a, return x;, foo();, ;,
        // bar();, case 2:, baz();] gives [return x;, foo();, ;, bar();], and the filter below
        // removes the empty statement.
        List<ShallowEntity> unreachableEntities = siblings.stream().dropWhile(child -> child != entity)
                .takeWhile(child -> !isAllowedStatement(child)).toList();

        unreachableEntities = unreachableEntities.stream()
                .filter(unreachableEntity -> !isEmptyStatement(unreachableEntity)
                        && !isPragmaDirectiveStatement(unreachableEntity))
                .toList();

        // no own findings if no siblings after the filter or if affected by preprocessing
        if (unreachableEntities.size() <= 1 || isAffectedByPreprocessing(unreachableEntities)) {
            // A list of one holds only the exit statement, so nothing follows it.
            return;
        }

        // The first entry is the exit statement itself. It takes part in the preprocessing check
        // above but not in the finding; in the example above this leaves [foo();, bar();].
        unreachableEntities = unreachableEntities.stream().skip(1L).toList();

        IToken endToken = getLastToken(unreachableEntities);
        if (endToken == null) {
            return;
        }

        IToken startToken = getFirstToken(unreachableEntities);

        buildFinding("Unreachable code after exit statement", buildLocation().betweenTokens(startToken, endToken))
                .createAndStore();

        // Marks every line from the first unreachable entity's start line to the last one's end
        // line, for example 12 to 15. An exit statement starting on one of those lines, such as a
        // return among the reported code, is then skipped when it is processed.
        seenLocations.addAll(IntStream
                .rangeClosed(unreachableEntities.getFirst().getStartLine(), unreachableEntities.getLast().getEndLine())
                .boxed().collect(Collectors.toSet()));
    }

    private static boolean isPragmaDirectiveStatement(ShallowEntity entity) {
        return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("pragma directive");
    }

    private static boolean isEmptyStatement(ShallowEntity entity) {
        // Matches on subtype alone, whatever the entity type.
        return entity.getSubtype().equals("empty statement");
    }

    private boolean isCsYieldStatement(ShallowEntity entity) {
        // In C#, a statement named yield is not treated as an exit.
        return context.getLanguage() == ELanguage.CS && "yield".equals(entity.getName());
    }

    /** Checks if any of the entities are affected by some preprocessing instructions. */
    private boolean isAffectedByPreprocessing(@NonNull List<ShallowEntity> entities) throws CheckException {
        // A language without a preprocessor cannot have preprocessed code, so the comparison is
        // skipped.
        if (!PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
            return false;
        }

        ShallowEntity firstEntity = entities.getFirst();
        ShallowEntity lastEntity = entities.getLast();

        List<IToken> allTokensOfFile = firstEntity.getAllTokensOfFile();
        // Raw tokens of the filtered view with comments removed, so that they line up with the
        // preprocessed token list for the comparison.
        List<IToken> allRawTokensOfFile = context.getTokens(ECodeViewOption.FILTERED).stream()
                .filter(token -> !TokenUtils.isCommentToken(token)).toList();

        // Compares the token range from the first entity's start index to the last entity's end
        // index between the preprocessed and the raw token lists.
        return PreprocessedTokenStreamUtils.areTokensAffectedByPreprocessing(firstEntity.getStartTokenIndex(),
                lastEntity.getEndTokenIndex(), allTokensOfFile, allRawTokensOfFile);
    }

    private boolean exitTokenIsFromMacro(ShallowEntity entity) {
        // Only the first token of an exit type in the own start tokens is checked for macro
        // origin, and only in languages with a preprocessor.
        return PreprocessorUtils.hasPreprocessor(context.getLanguage()) && PreprocessedTokenStreamUtils
                .firstTokenOfTypeIsFromMacro(entity.ownStartTokens(), EXIT_STATEMENT_TOKENS);
    }

    private boolean isElvisFollowedByThrowOrReturnKotlin(ShallowEntity entity) {
        if (context.getLanguage() != ELanguage.KOTLIN) {
            return false;
        }
        UnmodifiableList<IToken> includedTokens = entity.includedTokens();
        // Matches the sequence elvis then throw or return in the included tokens, as in val x = y
        // ?: return, where the return is part of the expression.
        return TokenStreamUtils.containsSequence(includedTokens,
                new ITokenMatcher[]{ETokenType.ELVIS, ETokenType.THROW.or(ETokenType.RETURN)});
    }

    private boolean isThrowAfterNullCoalescingOperator(ShallowEntity entity) {
        final EnumSet<ELanguage> languagesWithNullCoalescingOperator = EnumSet.of(ELanguage.CS, ELanguage.PHP);

        // Only C# and PHP are checked; the sequence ?? throw in the included tokens, as in x = y
        // ?? throw e, marks the throw as part of the expression.
        return (languagesWithNullCoalescingOperator.contains(context.getLanguage()) && TokenStreamUtils
                .containsSequence(entity.includedTokens(), ETokenType.DOUBLE_QUESTION, ETokenType.THROW));
    }
}
