/*
 * Collects the module names a Python file imports and maps each dotted name to the import
 * statement entities that name it. Every META entity of subtype import or from under the root is
 * matched against the plain import pattern first, and against the from-import pattern if that
 * fails. Each imported name is added under its full dotted key, so a name imported twice lists
 * both entities.
 */
package eu.galriro.check.python;

import static eu.galriro.check.framework.scanner.ETokenType.AS;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.IMPORT;
import static eu.galriro.check.framework.shallowparser.framework.EShallowEntityType.META;
import static eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.collections.ListMap;

/**
 * Extracts the imports from a Python shallow entity and splits them into
 * separate list entries.
 */
public class PythonImportExtractor {

	/**
	 * {@code import a.b.c as d, e, ...}
	 */
	private static final TokenPattern IMPORT_PATTERN = new TokenPattern()
			.sequence(IMPORT)
			.repeatedAtLeastOnce(new TokenPattern()
					.sequence(IDENTIFIER, new TokenPattern().repeated(DOT, IDENTIFIER)).group(1)
					.optional(new TokenPattern()
							.sequence(AS, IDENTIFIER))
					.optional(COMMA));

	/**
	 * {@code from x.y.z import a as b, c, ...}
	 */
	private static final TokenPattern FROM_IMPORT_PATTERN = new TokenPattern()
			.sequence(FROM)
			.sequence(IDENTIFIER, new TokenPattern().repeated(DOT, IDENTIFIER)).group(0)
			.sequence(IMPORT_PATTERN);

	public static ListMap<String, ShallowEntity> extractImports(ShallowEntity rootEntity) throws CheckException {
		ListMap<String, ShallowEntity> imports = new ListMap<>();

		for (ShallowEntity importEntity : listEntitiesOfTypesWithSubtypes(List.of(rootEntity),
				Set.of(META), Set.of("import", "from"))) {

			extractFromImportEntity(importEntity, imports);
		}

		return imports;
	}

	private static void extractFromImportEntity(ShallowEntity importEntity, ListMap<String, ShallowEntity> imports) {
		List<IToken> importTokens = importEntity.ownStartTokens();

		// The own tokens of a from statement start with FROM, so this match fails for it and falls
		// through; a null result means no match.
		TokenPatternMatch importMatches = IMPORT_PATTERN.matchAtStartOf(importTokens);
		if (importMatches != null) {
			// Group 1 holds each dotted name without its alias, so `import os.path as p, sys` adds
			// os.path and sys.
			for (MatchGroupElement member : importMatches.getMatchGroup(1)) {
				imports.add(member.concatTokenTexts(), importEntity);
			}
			return;
		}

		TokenPatternMatch fromImportMatches = FROM_IMPORT_PATTERN.matchAtStartOf(importTokens);
		// A statement that matches neither pattern adds nothing.
		if (fromImportMatches != null) {
			// from a.b.c import ...
			String packageName = fromImportMatches.getMatchGroup(0).getFirst().concatTokenTexts();

			// just take the text for now and ignore any 'as' aliases
			for (String member : fromImportMatches.groupTexts(1)) {
				// Group 1 comes from the nested import pattern, and the package is put in front of
				// each member: `from a.b import c, d` adds a.b.c and a.b.d.
				imports.add(packageName + "." + member, importEntity);
			}
		}

	}

}
