package eu.galriro.check.abap_cds;

import eu.galriro.check.abap_cds.AccessControlPhase.AccessControlObject;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Check for custom CDS entities that are exposed in service definitions or used
 * as value help entities, but have no access control object or only access
 * control without a WHERE condition.
 */
@Check(id = "cqse-cds-view-odata-exposure-check", languages = { ELanguage.ABAP,
        ELanguage.ABAP_CDS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, phases = AccessControlPhase.class)
public class CdsViewODataExposureCheck extends CheckImplementationBase {

    // Entries are compared by case-insensitive prefix against the entity name. An empty entry
    // would match every entity, because every string starts with the empty string.
    @CheckOption(name = "Additional custom namespaces", description = "Comma-separated list of additional namespace prefixes (e.g. /MYCUSTOM/) that should be treated as custom CDS views. By default, only views starting with Y or Z are considered custom.")
    private Set<String> additionalCustomNamespaces = Collections.emptySet();

    @Override
    public void execute() throws CheckException {
        // The check is also registered for plain ABAP so the phase sees those files, but findings
        // are only reported from CDS sources.
        if (context.getLanguage() != ELanguage.ABAP_CDS) {
            return;
        }

        List<IToken> tokens = context.getTokens(getCodeViewOption());

        if (AbapCdsCheckUtils.isAbapCdsServiceDefinition(context)) {
            // isolate entities that are exposed
            List<IToken> entityNameTokens = findExposedEntities(tokens);
            for (IToken entityNameToken : entityNameTokens) {
                String entityName = entityNameToken.getText();
                if (!isCustomEntity(entityName)) {
                    continue;
                }

                // Lookup is by lowercased entity name in the inverted result of
                // AccessControlPhase. An empty list means no access control object references this
                // entity.
                List<AccessControlObject> accessControlObjects = getAccessControlObjects(entityName);
                if (accessControlObjects.isEmpty()) {
                    buildFinding("Exposed entity '" + entityName + "' has no access control object defined.",
                            buildLocation().forToken(entityNameToken)).createAndStore();
                } else if (!hasWhereCondition(accessControlObjects)) {
                    buildFinding("Exposed entity '" + entityName + "' has access control without WHERE condition.",
                            buildLocation().forToken(entityNameToken)).createAndStore();
                }
            }
        } else if (isAbapCdsViewOrExtension()) {
            // isolate entities that have value help definition annotations
            List<IToken> entityNameTokens = findValueHelpEntityNameTokens(tokens);
            for (IToken nameToken : entityNameTokens) {
                // Value help names arrive as string literals, so one leading and one trailing
                // quote are removed before the custom-prefix test. For example, 'ZI_CUST' becomes
                // ZI_CUST.
                String entityName = StringUtils.stripPrefix(StringUtils.stripSuffix(nameToken.getText(), "'"), "'");
                if (!isCustomEntity(entityName)) {
                    continue;
                }

                List<AccessControlObject> accessControlObjects = getAccessControlObjects(entityName);
                if (accessControlObjects.isEmpty()) {
                    buildFinding("Value help entity '" + entityName + "' has no access control object defined.",
                            buildLocation().forToken(nameToken)).createAndStore();
                } else if (!hasWhereCondition(accessControlObjects)) {
                    buildFinding("Value help entity '" + entityName + "' has access control without WHERE condition.",
                            buildLocation().forToken(nameToken)).createAndStore();
                }
            }
        }

    }

    private boolean isAbapCdsViewOrExtension() {
        return AbapCdsCheckUtils.isAbapCdsViewDefinition(context)
                || AbapCdsCheckUtils.isAbapCdsMetadataExtension(context);
    }

    // Entities are treated as custom if they start with Y or Z in any case, or with one of the
    // configured namespace prefixes.
    private boolean isCustomEntity(String entityName) {
        String upperName = entityName.toUpperCase();

        // custom naming convention (SAP uses Y or Z prefixes)
        if (upperName.startsWith("Y") || upperName.startsWith("Z")) {
            return true;
        }

        // additional custom namespaces
        for (String namespace : additionalCustomNamespaces) {
            if (upperName.startsWith(namespace.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    private static List<IToken> findExposedEntities(List<IToken> tokens) {
        List<IToken> entityTokens = new ArrayList<>();

        // The sequence is EXPOSE followed by an identifier, so the entity token is always at match
        // index + 1. An exposed name written as something other than an identifier is not
        // reported.
        List<Integer> exposeIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
                new ETokenType[] { ETokenType.EXPOSE, ETokenType.IDENTIFIER });

        for (int exposeIndexObject : exposeIndices) {
            entityTokens.add(tokens.get(exposeIndexObject + 1));
        }

        return entityTokens;
    }

    /**
     * Finds all ValueHelpProvider name tokens within
     * {@code @Consumption.valueHelpDefinition} annotations by scanning for
     * {@code name: 'entityName'} inside each annotation's brackets.
     */
    private static List<IToken> findValueHelpEntityNameTokens(List<IToken> tokens) {
        List<IToken> nameTokens = new ArrayList<>();

        // The loop stops six tokens early, so an annotation start in the last six tokens is
        // skipped. That is fine, because such an annotation could not contain a name entry anyway.
        for (int i = 0; i < tokens.size() - 6; i++) {
            // need at least: @ Consumption . valueHelpDefinition :
            if (!isValueHelpDefinitionAnnotationStart(tokens, i)) {
                continue;
            }

            // walk forward to find the matching closing bracket of this annotation
            // i + 5 is the first token after ":" in the annotation
            nameTokens.addAll(extractEntityNameTokensFromAnnotation(tokens, i + 5));
        }

        return nameTokens;
    }

    private static boolean isValueHelpDefinitionAnnotationStart(List<IToken> tokens, int index) {
        // pattern: @ Consumption . valueHelpDefinition :
        // index: 0 1 2 3 4
        return TokenStreamTextUtils.hasSequence(tokens, index, false, "@", "Consumption", ".",
                "valueHelpDefinition", ":");
    }

    /**
     * Scans the annotation body for {@code name: 'entityName'}
     * sequences, tracking bracket depth to know when the annotation ends.
     */
    private static List<IToken> extractEntityNameTokensFromAnnotation(List<IToken> tokens, int startIndex) {
        List<IToken> nameTokens = new ArrayList<>();
        // Tokens before the first opening bracket are scanned with depth 0 and insideAnnotation
        // false. A stray closing bracket there only makes the depth negative and does not stop the
        // scan.
        int braceDepth = 0;
        boolean insideAnnotation = false;

        for (int i = startIndex; i < tokens.size(); i++) {
            ETokenType tokenType = tokens.get(i).getType();

            // track bracket depth - annotations use [] and may have nested {}
            if (tokenType == ETokenType.LBRACK || tokenType == ETokenType.LBRACE) {
                braceDepth++;
                insideAnnotation = true;
            } else if (tokenType == ETokenType.RBRACK || tokenType == ETokenType.RBRACE) {
                braceDepth--;
                // The loop leaves on the first closing bracket that brings the depth back to 0 or
                // below after an opening bracket. With no bracket at all, the scan runs to the end
                // of the token list.
                if (braceDepth <= 0 && insideAnnotation) {
                    break;
                }
            }

            // look for: name : 'entityName'
            // index: i i+1 i+2
            if (i + 2 < tokens.size()
                    && "name".equalsIgnoreCase(tokens.get(i).getText())
                    && tokens.get(i + 1).getType() == ETokenType.COLON
                    && tokens.get(i + 2).getType() == ETokenType.STRING_LITERAL) {
                nameTokens.add(tokens.get(i + 2));
            }
        }

        return nameTokens;
    }

    private List<AccessControlObject> getAccessControlObjects(String entityName) {
        // The phase result is keyed by lowercased names, so callers may pass names in any case.
        return context.accessPhaseInvertedResult(AccessControlPhase.class).apply(entityName.toLowerCase());
    }

    private boolean hasWhereCondition(List<AccessControlObject> accessControlObjects) {
        // first check: does any object have a direct WHERE condition (not via inheriting)
        boolean hasDirectWhereCondition = accessControlObjects.stream()
                .anyMatch(accessControl -> accessControl.hasWhereCondition() && !accessControl.hasInheriting());

        if (hasDirectWhereCondition) {
            return true;
        }

        // second check: do any objects use inheriting authorizations
        // and does the inheriting entity's access control have a WHERE condition?
        for (AccessControlObject accessControl : accessControlObjects) {
            if (accessControl.hasInheriting()) {
                String inheritingEntityName = accessControl.getInheritingEntityName();
                // The inherited entity itself must reach a direct WHERE condition, possibly
                // through further inheriting links.
                if (inheritingEntityName != null && hasWhereConditionInChain(inheritingEntityName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the inheriting chain. Follows inheriting authorization
     * references until it finds an access control object with a WHERE condition
     * directly (not via inheriting), or exhausts all possibilities.
     */
    private boolean hasWhereConditionInChain(String startEntityName) {
        // The visited set stops cyclic inheritance (A inherits B, B inherits A) from looping
        // forever. Names are compared case-sensitively here, so the same entity in two spellings
        // may be looked up twice before lookup normalises it.
        Set<String> visited = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(startEntityName);

        while (!queue.isEmpty()) {
            // The search is breadth-first, and the first direct WHERE condition found anywhere in
            // the chain ends it with true.
            String entityName = queue.poll();
            if (!visited.add(entityName)) {
                continue;
            }

            List<AccessControlObject> accessControlObjects = context
                    .accessPhaseInvertedResult(AccessControlPhase.class).apply(entityName.toLowerCase());

            for (AccessControlObject accessControl : accessControlObjects) {
                if (accessControl.hasWhereCondition() && !accessControl.hasInheriting()) {
                    return true;
                }
                if (accessControl.hasInheriting()) {
                    String nextEntity = accessControl.getInheritingEntityName();
                    if (nextEntity != null) {
                        queue.add(nextEntity);
                    }
                }
            }
        }

        return false;
    }

}
