package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Base class for checks that search for field declarations that are unused or
 * not useful.
 */
public abstract class CLikeFieldUsageCheckBase extends CheckImplementationBase {

    /** The feature parser for C-like languages. */
    protected CLikeLanguageFeatureParserBase languageFeatureParser;

    /** Construct. */
    protected CLikeFieldUsageCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
        // The parser is required because field names are taken from it for every declaration.
        CCSMAssert.isNotNull(languageFeatureParser);
        this.languageFeatureParser = languageFeatureParser;
    }

    /** The code view to use for this check. */
    private static final ECodeViewOption CODE_VIEW_OPTION = ECodeViewOption.UNFILTERED_PREPROCESSED;

    /** {@inheritDoc} */
    @Override
    public void execute() throws CheckException {
        // Keys are the entities enclosing the declarations, normally the declaring types; values
        // are the field declarations not filtered out.
        ListMap<ShallowEntity, ShallowEntity> declarationsByTypes = getDeclarationsByTypes();

        for (var typeDeclaration : declarationsByTypes) {
            // select entities of the type for analysis
            List<ShallowEntity> entitiesToAnalyze = selectEntitiesToProcess(typeDeclaration.getKey());

            // For a nested type, statements of the outer type that start with "x." are also
            // analyzed, so fields reached through an instance count as used.
            ShallowEntity parent = typeDeclaration.getKey().getParent();
            if (parent != null && parent.getType() == EShallowEntityType.TYPE) {
                // The list returned by selectEntitiesToProcess must be mutable, since statements
                // are appended to it.
                List<ShallowEntity> additionalAnalysisCandidates = selectEntitiesToProcess(parent);
                // look for uses of the class instance
                entitiesToAnalyze.addAll(getStatementsWithObjectAccess(additionalAnalysisCandidates));
            }

            // Each pair is one declared name; a declaration with several names can yield several
            // findings.
            for (var unusedVariableToken : determineFieldsWithFinding(entitiesToAnalyze,
                    getFieldTokensWithDeclaringEntities(typeDeclaration.getValue()))) {
                IToken token = unusedVariableToken.getFirst();

                // The location covers just the name token, with offsets from the unfiltered
                // preprocessed view that the tree was built from.
                buildFinding(
                        getFindingMessage(token.getText()),
                        buildLocation().betweenOffsets(token.getOffset(), token.getEndOffset(),
                                CODE_VIEW_OPTION.textView))
                        .createAndStore();
            }
        }
    }

    /**
     * Groups the field declarations that are not filtered by their parent
     * entity.
     */
    private ListMap<ShallowEntity, ShallowEntity> getDeclarationsByTypes() throws CheckException {
        ListMap<ShallowEntity, ShallowEntity> declarationsByType = new ListMap<>();
        List<ShallowEntity> fieldDeclarations = selectFieldsToProcess(
                context.getAbstractSyntaxTree(CODE_VIEW_OPTION));
        // isFiltered runs before grouping, so a filtered field is neither reported nor searched
        // for.
        fieldDeclarations.forEach(declaration -> {
            if (isFiltered(declaration)) {
                return;
            }
            declarationsByType.add(declaration.getParent(), declaration);
        });

        return declarationsByType;
    }

    /** Adds the declaring {@link ShallowEntity} to each field in the given entities */
    private Set<Pair<IToken, ShallowEntity>> getFieldTokensWithDeclaringEntities(
            List<ShallowEntity> entities) {
        return entities.stream().flatMap(declaration -> {
            // One pair per variable name in the declaration, so "int a, b;" yields two pairs
            // sharing the same declaration.
            List<IToken> fieldTokens = languageFeatureParser.getVariableNamesFromTokens(declaration.ownStartTokens());
            return fieldTokens.stream().map(fieldToken -> new Pair<IToken, ShallowEntity>(fieldToken, declaration));
        }).collect(Collectors.toSet());
    }

    /**
     * Determine which fields to report a finding on
     * <p>
     * Used to refine the fields for which findings are generated
     */
    private Set<Pair<IToken, ShallowEntity>> determineFieldsWithFinding(List<ShallowEntity> entitesToAnalyze,
                                                                        Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity) throws CheckException {
        // A copy is taken because the set shrinks as fields are found used, while the original is
        // still passed to the filter hook.
        Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity = new HashSet<>(
                unanalyzedFieldTokenToParentEntity);

        ITypeResolution typeResolution = context.getTypeResolution(CODE_VIEW_OPTION);

        // determine which variables are used or otherwise accessed
        for (ShallowEntity entityToAnalyze : entitesToAnalyze) {
            ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(entityToAnalyze);
            Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = determineFieldsWithAnalyzeSuccess(
                    failedAnalyzedFieldTokenToParentEntity, entityToAnalyze, typeLookup);

            // Once every field is found, the loop stops early, since the remaining entities cannot
            // change the result.
            if (!fieldsWithAnalyzeSuccess.isEmpty()) {
                failedAnalyzedFieldTokenToParentEntity = CollectionUtils.subtract(
                        failedAnalyzedFieldTokenToParentEntity, fieldsWithAnalyzeSuccess);
            }

            if (failedAnalyzedFieldTokenToParentEntity.isEmpty()) {
                break;
            }
        }

        // The default hook reports the fields never found used; subclasses can instead derive
        // findings from both sets.
        return filterFieldsWithFinding(unanalyzedFieldTokenToParentEntity, failedAnalyzedFieldTokenToParentEntity);
    }

    /** Hook to change which fields will cause a finding */
    protected Set<Pair<IToken, ShallowEntity>> filterFieldsWithFinding(
            Set<Pair<IToken, ShallowEntity>> unanalyzedFieldTokenToParentEntity,
            Set<Pair<IToken, ShallowEntity>> failedAnalyzedFieldTokenToParentEntity) {
        return failedAnalyzedFieldTokenToParentEntity;
    }

    /** Determine if a field is also used in an analyzed {@link ShallowEntity} */
    private Set<Pair<IToken, ShallowEntity>> determineFieldsWithAnalyzeSuccess(
            Set<Pair<IToken, ShallowEntity>> fieldsToCheck,
            ShallowEntity currentEntity,
            ScopedTypeLookup typeLookup) {
        Set<Pair<IToken, ShallowEntity>> fieldsWithAnalyzeSuccess = new HashSet<>();
        List<UnmodifiableList<IToken>> ownTokens = currentEntity.ownTokens();
        EShallowEntityType currentEntityType = currentEntity.getType();

        for (var fieldWithNameToken : fieldsToCheck) {
            IToken fieldToken = fieldWithNameToken.getFirst();
            ShallowEntity field = fieldWithNameToken.getSecond();
            // A field's own declaration is never treated as a use of that field.
            if (field == currentEntity) {
                continue;
            }
            String fieldName = fieldToken.getText();
            // Shadowing is resolved per field in the current scope so that analyzeTokens can
            // ignore a local variable with the same name.
            boolean isShadowed = typeLookup.isShadowingVariable(fieldName, field);

            // ownTokens can hold several token runs, for example before and after the children; a
            // match in any run counts as a use.
            for (List<IToken> ownToken : ownTokens) {
                boolean foundInTokens = analyzeTokens(ownToken, fieldName, currentEntityType, isShadowed);

                if (foundInTokens) {
                    fieldsWithAnalyzeSuccess.add(fieldWithNameToken);
                }
            }
        }

        return fieldsWithAnalyzeSuccess;
    }

    /** Hook to specify filter conditions for fields */
    protected boolean isFiltered(ShallowEntity field) {
        return false;
    }

    /** Implement this to specify what makes a field "used" */
    protected abstract boolean analyzeTokens(
            List<IToken> tokens,
            String fieldName,
            EShallowEntityType entityType,
            boolean isShadowed);

    /** Implement this to specify which fields to consider */
    protected abstract List<ShallowEntity> selectFieldsToProcess(UnmodifiableList<ShallowEntity> entities);

    /** Implement this to specify which {@link ShallowEntity} list to analyze */
    protected abstract List<ShallowEntity> selectEntitiesToProcess(ShallowEntity entity);

    /** Hook to specify the finding message of a suspicious field. The given code is the given {@link IToken}'s text */
    protected abstract String getFindingMessage(String fieldName);

    /** Selects the statements among the given entities that access a class instance */
    private static List<ShallowEntity> getStatementsWithObjectAccess(List<ShallowEntity> entities) {
        return entities.stream().filter(
                entity -> {
                    boolean isStatement = entity.getType() == EShallowEntityType.STATEMENT;
                    // Only statements whose second token is DOT count, as in "obj.field = 1"; a
                    // longer prefix such as "this.a.b" is judged on its first dot only.
                    boolean accessesObject = entity.ownStartTokens().size() > 1 &&
                            entity.ownStartTokens().get(1).getType() == ETokenType.DOT;
                    return isStatement && accessesObject;
                }).collect(Collectors.toList());
    }
}
