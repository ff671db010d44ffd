package eu.galriro.check.python;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.conqat.lib.commons.collections.ListMap;

/**
 * Helper class which extracts import module names from import module entities in a Python shallow parser AST.
 */
public class PythonImportExtractor {

    /**
     * Selects both plain "import" and "from ... import" statements; each kind is then tried
     * against its own pattern.
     */
    private static final String IMPORT_ENTITY_XPATH = "//META[subtype('import') | subtype('from')]";
    // Pattern for import module_name (as module_name) or (import module_name_2)+ (as module_name_2)?
    @SuppressWarnings("unchecked")
    private static final TokenPattern IMPORT_PATTERN = new TokenPattern()
            .sequence(ETokenType.IMPORT)
            .repeatedAtLeastOnce(
                    new TokenPattern()
                            .sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
                            .group(1)
                            .optional(new TokenPattern().sequence(ETokenType.AS, ETokenType.IDENTIFIER))
                            .optional(ETokenType.COMMA)); // optional because very last import does not end with comma
    // Pattern for from module_name(.module_name)* import (module_name_2) (as module_name_3)?(, (module_name_4) (as module_name5)?)*
    // E.g., "from test.contest import test_pattern as tp1, test_pattern2"
    @SuppressWarnings("unchecked")
    private static final TokenPattern FROM_IMPORT_PATTERN = new TokenPattern()
            .sequence(ETokenType.FROM)
            .sequence(ETokenType.IDENTIFIER, new TokenPattern()
                    .repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
            .group(0)
            .sequence(IMPORT_PATTERN);

    /**
     * Given the root shallow entity and which is the instance of the full AST of a Python file, extract all imports into a ListMap.
     *
     * @param rootEntity is the root entity of the AST
     * @return returns a ListMap matching parsed import names as keys and the respective import entities as values.
     */
    public static ListMap<String, ShallowEntity> extractImports(ShallowEntity rootEntity) throws CheckException {
        ListMap<String, ShallowEntity> imports = new ListMap<>();
        for (ShallowEntity importEntity : CheckImplementationBase.select(rootEntity, IMPORT_ENTITY_XPATH)) {
            extractFromImportEntity(importEntity, imports);
        }
        return imports;
    }

    /**
     * Add all import names of a given import module entity to the supplied ListMap matching the individual import names as keys to the given shallow entity object as value.
     *
     * @param importEntity Python shallow parser import module entity
     * @param imports      all imports found so far
     */
    private static void extractFromImportEntity(ShallowEntity importEntity, ListMap<String, ShallowEntity> imports) {
        List<IToken> importTokens = importEntity.ownStartTokens();
        // The plain import pattern must be tried first only at the token start; a "from" statement
        // starts with FROM and so never matches it.
        TokenPatternMatch importMatches = IMPORT_PATTERN.matchAtStartOf(importTokens);

        if (importMatches != null) {
            // Case "import <identifier>"
            for (MatchGroupElement member : importMatches.getMatchGroup(1)) {
                imports.add(member.concatTokenTexts(), importEntity);
            }
        } else {
            // Case "from <identifier> import <identifier>"
            TokenPatternMatch fromImportMatches = FROM_IMPORT_PATTERN.matchAtStartOf(importTokens);
            if (fromImportMatches != null) {
                // The package match is a single dotted sequence, so the first group element holds
                // the whole path.
                String packageName = fromImportMatches.getMatchGroup(0).get(0).concatTokenTexts();
                for (String member : fromImportMatches.groupTexts(1)) {
                    // Keys are fully qualified, e.g. "from a.b import c, d" yields "a.b.c" and
                    // "a.b.d".
                    imports.add(packageName + "." + member, importEntity);
                }
            }
        }
    }
}
