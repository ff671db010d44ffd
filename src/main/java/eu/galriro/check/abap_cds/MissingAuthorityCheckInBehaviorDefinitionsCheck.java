/*
 * Reports behavior definitions that lack a proper authorization setup, running only on behavior
 * definition files and skipping files whose header implementation type is projection. Each
 * behavior definition entity is parsed into a ParsedBehaviorDefinition and routed by its mode:
 * DEPENDENT passes, NONE is reported, and MASTER resolves an implementation class, entity-level
 * first and then file-level. For MASTER, the class's authorization handlers are read from the
 * inverted AbapClassAuthorizationPhase result. Each declared kind needs a handler for the entity
 * name or alias that writes to its result, and all gaps for one entity are joined into a single
 * finding.
 */
package eu.galriro.check.abap_cds;

import eu.galriro.check.abap_cds.AbapClassAuthorizationPhase.AuthorizationHandler;
import eu.galriro.check.abap_cds.AbapClassAuthorizationPhase.EAuthorizationKind;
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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.markup.MarkupUtils;
import org.jspecify.annotations.Nullable;

/**
 * Detects behavior definitions that are neither `AUTHORIZATION MASTER` nor
 * `AUTHORIZATION DEPENDENT`, as well as `AUTHORIZATION MASTER` behavior
 * definitions whose implementation class is missing or lacks authorization
 * handlers that write to their result parameter.
 * 
 * Supports handling implementation classes declared via `implementation in class`
 * in the file header, as well as entity-level `implementation in class` declarations.
 * Also handles projections with implementation type `projection`
 * by not scanning them whatsoever.
 */
@Check(
        id = "cqse-missing-authority-check-in-behavior-definition",
        languages = {ELanguage.ABAP, ELanguage.ABAP_CDS},
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE,
        phases = AbapClassAuthorizationPhase.class
)
public class MissingAuthorityCheckInBehaviorDefinitionsCheck extends CheckImplementationBase {

    // Derived by findAuthorizationMode from the word after the first AUTHORIZATION token; a
    // missing AUTHORIZATION or any other word maps to NONE.
    private enum EAuthorizationMode {
        /** consider behavior definition since it suggests an implementation class in the project */
        MASTER,
        /** not interested in implementation here */
        DEPENDENT,
        /** error scenario */
        NONE
    }

    // kinds is filled only for MASTER and stays empty otherwise; entityImplementationClassName is
    // the entity-level class, which takes precedence over the file-level one.
    private record ParsedBehaviorDefinition(
            ShallowEntity entity,
            String entityName,
            @Nullable String alias,
            EAuthorizationMode mode,
            EnumSet<EAuthorizationKind> kinds,
            @Nullable String entityImplementationClassName
    ) {
        /**
         * Lowercases names so handler lookup and the alias match do not depend on source casing;
         * entityName must be non-null because it is lowercased unconditionally, while alias and
         * class name may be null.
         */
        private ParsedBehaviorDefinition {
            entityName = entityName.toLowerCase();
            if (alias != null) {
                alias = alias.toLowerCase();
            }
            if (entityImplementationClassName != null) {
                entityImplementationClassName = entityImplementationClassName.toLowerCase();
            }
        }
    }

    @Override
    public void execute() throws CheckException {
        if (!AbapCdsCheckUtils.isAbapCdsBehaviorDefinition(context)) {
            return;
        }

        List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
        // Projection files are skipped before any entity is inspected, so none of their entities
        // produce findings.
        if (hasProjectionHeader(ast)) {
            return;
        }

        // Computed once and passed to every entity as the fallback when an entity declares no
        // class of its own.
        String fileLevelImplementationClass = findFileLevelImplementationClass(ast);
        for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
                ast, Set.of(EShallowEntityType.METHOD), Set.of("Behavior Definition"))) {
            // Parsing and checking are kept apart: parsing only reads tokens, while checking also
            // queries the phase result.
            ParsedBehaviorDefinition behaviorDefinition = parseBehaviorDefinition(entity);
            String message = checkBehaviorDefinition(behaviorDefinition, fileLevelImplementationClass);
            if (message != null) {
                buildFinding(message, buildLocation().forEntityFirstLine(entity)).createAndStore();
            }
        }
    }

    // Scans only top-level entries of the tree; the first implementation-type header that names a
    // class wins, and its name is lowercased to match the phase key.
    private static @Nullable String findFileLevelImplementationClass(List<ShallowEntity> ast) {
        for (ShallowEntity entity : ast) {
            if (entity.getType() == EShallowEntityType.META
                    && "Behavior Definition Implementation Type".equals(entity.getSubtype())) {
                String name = findImplementationClass(entity.includedTokens());
                if (name != null) {
                    return name.toLowerCase();
                }
            }
        }
        return null;
    }

    private static boolean hasProjectionHeader(List<ShallowEntity> ast) {
        // The header entity's name carries the implementation type, so a case-insensitive name of
        // projection marks the file as a projection.
        return ast.stream().anyMatch(e -> e.getType() == EShallowEntityType.META
                && "Behavior Definition Implementation Type".equals(e.getSubtype())
                && "projection".equalsIgnoreCase(e.getName()));
    }

    /**
     * Checks the given behavior definition for missing authority checks and
     * returns a finding message, or NULL if there were no issues detected.
     */
    private @Nullable String checkBehaviorDefinition(ParsedBehaviorDefinition parsed, @Nullable String fileLevelImplementationClassName) {
        // NONE builds its message here, while MASTER defers to the detailed check, which may also
        // return null.
        return switch (parsed.mode()) {
            case MASTER -> checkMasterBehaviorDefinition(parsed, fileLevelImplementationClassName);
            case DEPENDENT -> null;
            case NONE -> "Behavior definition for entity " + MarkupUtils.formatAsSourceCode(parsed.entityName())
                    + " is neither `AUTHORIZATION MASTER` nor `AUTHORIZATION DEPENDENT`.";
        };
    }

    /**
     * Handles AUTHORIZATION MASTER behavior definitions.
     */
    private @Nullable String checkMasterBehaviorDefinition(ParsedBehaviorDefinition parsed, @Nullable String fileLevelImplementationClassName) {
        String entityName = MarkupUtils.formatAsSourceCode(parsed.entityName());
        // MASTER without parentheses, or with parentheses holding neither instance nor global,
        // leaves kinds empty and is reported here.
        if (parsed.kinds().isEmpty()) {
            return "Behavior definition for entity " + entityName
                    + " is `AUTHORIZATION MASTER` but declares no `INSTANCE` or `GLOBAL` kind.";
        }

        String implementationClassName = parsed.entityImplementationClassName();
        // An entity-level declaration overrides the file-level class; only when both are null is
        // the class reported missing.
        if (implementationClassName == null) {
            implementationClassName = fileLevelImplementationClassName;
        }
        if (implementationClassName == null) {
            return "Behavior definition for entity " + entityName
                    + " is `AUTHORIZATION MASTER` but no implementation class is declared.";
        }

        // The phase result is keyed by the lowercased class name; an empty list covers both an
        // unknown class and a class without handlers, hence the combined message.
        List<AuthorizationHandler> handlers = context
                .accessPhaseInvertedResult(AbapClassAuthorizationPhase.class)
                .apply(implementationClassName);

        String formattedClassName = MarkupUtils.formatAsSourceCode(implementationClassName);
        if (handlers.isEmpty()) {
            return "Implementation class " + formattedClassName + " for behavior definition " + entityName
                    + " was not found or contains no authorization handler methods.";
        }

        // Example: kinds INSTANCE and GLOBAL, with an INSTANCE handler that never writes its
        // result and no GLOBAL handler, yields two issues joined with "; " into one message.
        List<String> issues = collectAuthorizationHandlerIssues(parsed, handlers);
        if (issues.isEmpty()) {
            return null;
        }

        return "Implementation class " + formattedClassName + " for entity " + entityName
                + ": " + String.join("; ", issues) + ".";
    }

    private static List<String> collectAuthorizationHandlerIssues(
            ParsedBehaviorDefinition parsed, List<AuthorizationHandler> handlers) {
        List<String> issues = new ArrayList<>();
        for (EAuthorizationKind kind : parsed.kinds()) {
            String kindName = "`" + kind.name() + "`";
            // Only the first handler matching both kind and entity or alias is used, so if it does
            // not write its result it is reported even when a later matching handler does.
            AuthorizationHandler matching = handlers.stream()
                    .filter(handler -> handler.getAdditionalInformation().kind() == kind)
                    .filter(handler -> matchesEntityOrAlias(handler.getAdditionalInformation().forEntityName(), parsed))
                    .findFirst().orElse(null);
            if (matching == null) {
                issues.add("missing " + kindName + " authorization handler");
                continue;
            }
            if (!matching.getAdditionalInformation().writesToResult()) {
                issues.add(kindName + " authorization handler does not write to its result parameter");
            }
        }
        return issues;
    }

    private static boolean matchesEntityOrAlias(String forName, ParsedBehaviorDefinition parsed) {
        // Case-insensitive against the lowercased entity name, and against the alias only when one
        // was declared.
        return forName.equalsIgnoreCase(parsed.entityName())
                || (parsed.alias() != null && forName.equalsIgnoreCase(parsed.alias()));
    }

    private static ParsedBehaviorDefinition parseBehaviorDefinition(ShallowEntity entity) {
        List<IToken> tokens = entity.includedTokens();
        EAuthorizationMode mode = findAuthorizationMode(tokens);
        EnumSet<EAuthorizationKind> kinds = EnumSet.noneOf(EAuthorizationKind.class);
        // Kinds matter only for MASTER; other modes keep an empty set, which
        // checkBehaviorDefinition never inspects.
        if (mode == EAuthorizationMode.MASTER) {
            kinds = findMasterKinds(tokens);
        }
        return new ParsedBehaviorDefinition(
                entity,
                entity.getName(),
                findAlias(tokens),
                mode,
                kinds,
                findImplementationClass(tokens));
    }

    private static @Nullable String findAlias(List<IToken> tokens) {
        int aliasIndex = TokenStreamUtils.firstTokenOfTypeSequence(
                tokens, 0, tokens.size(), ETokenType.ALIAS);
        // An ALIAS token that is the last token has no name after it, so null is returned instead
        // of reading past the list.
        if (aliasIndex == -1 || aliasIndex + 1 >= tokens.size()) {
            return null;
        }
        return tokens.get(aliasIndex + 1).getText();
    }

    private static @Nullable String findImplementationClass(List<IToken> tokens) {
        // Needs four consecutive tokens IMPLEMENTATION IN CLASS IDENTIFIER, so index + 3 is the
        // class name; only the first occurrence counts.
        int index = TokenStreamUtils.firstTokenOfTypeSequence(
                tokens, 0, tokens.size(), ETokenType.IMPLEMENTATION, ETokenType.IN,
                ETokenType.CLASS, ETokenType.IDENTIFIER);
        if (index == -1) {
            return null;
        }
        return tokens.get(index + 3).getText();
    }

    private static EAuthorizationMode findAuthorizationMode(List<IToken> tokens) {
        // For "authorization master ( instance )" index points at authorization and index + 1
        // holds master; a missing identifier after AUTHORIZATION yields NONE.
        int index = TokenStreamUtils.firstTokenOfTypeSequence(
                tokens, 0, tokens.size(), ETokenType.AUTHORIZATION, ETokenType.IDENTIFIER);
        if (index == -1) {
            return EAuthorizationMode.NONE;
        }

        String kind = tokens.get(index + 1).getText();
        if ("master".equalsIgnoreCase(kind)) {
            return EAuthorizationMode.MASTER;
        }
        if ("dependent".equalsIgnoreCase(kind)) {
            return EAuthorizationMode.DEPENDENT;
        }
        return EAuthorizationMode.NONE;
    }

    private static EnumSet<EAuthorizationKind> findMasterKinds(List<IToken> tokens) {
        int authIndex = TokenStreamUtils.firstTokenOfTypeSequence(
                tokens, 0, tokens.size(), ETokenType.AUTHORIZATION, ETokenType.IDENTIFIER,
                ETokenType.LPAREN);
        // The first AUTHORIZATION IDENTIFIER LPAREN match is re-checked for master, because it may
        // be a dependent clause or another word.
        if (authIndex == -1 || !"master".equalsIgnoreCase(tokens.get(authIndex + 1).getText())) {
            return EnumSet.noneOf(EAuthorizationKind.class);
        }

        // The search starts just past the opening parenthesis at authIndex + 2; an unmatched
        // parenthesis gives no kinds, which checkMasterBehaviorDefinition then reports.
        int closing = TokenStreamUtils.findMatchingClosingToken(tokens, authIndex + 3,
                ETokenType.LPAREN, ETokenType.RPAREN);
        if (closing == -1) {
            return EnumSet.noneOf(EAuthorizationKind.class);
        }

        EnumSet<EAuthorizationKind> kinds = EnumSet.noneOf(EAuthorizationKind.class);
        // Example: authorization(0) master(1) ((2) instance(3) ,(4) global(5) )(6) gives closing
        // 6, so tokens 3 to 5 are scanned and INSTANCE and GLOBAL are added; commas and other
        // words are ignored, and repeats collapse in the set.
        for (int i = authIndex + 3; i < closing; i++) {
            String text = tokens.get(i).getText();
            if ("instance".equalsIgnoreCase(text)) {
                kinds.add(EAuthorizationKind.INSTANCE);
            } else if ("global".equalsIgnoreCase(text)) {
                kinds.add(EAuthorizationKind.GLOBAL);
            }
        }
        return kinds;
    }
}
