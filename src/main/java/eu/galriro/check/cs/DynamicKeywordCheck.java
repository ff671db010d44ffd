/*
 * Reports each entity whose own start tokens contain the dynamic keyword, one finding per entity,
 * naming the entity in the message. The whole file is skipped when any of its using entities
 * mentions the Office interop namespace. One flat list of all entities is built once and serves
 * both the skip test and the search loop.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/** Checks for usage of the C# keyword {@code dynamic}. */
@Check(id = "cqse-dynamic-keyword", languages = ELanguage.CS,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DynamicKeywordCheck extends CheckImplementationBase {

	/**
	 * Matched as a substring, so any using whose text contains it, including longer nested
	 * namespaces, causes the skip.
	 */
	private static final String MICROSOFT_OFFICE_INTEROP = "Microsoft.Office.Interop";

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));

		if (ignoreFile(entities)) {
			// Files using Office interop get no findings
			return;
		}

		for (ShallowEntity entity : entities) {
			// Only the entity's own start tokens are searched; nested entities appear separately
			// in the flat list and are tested on their own.
			if (!TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.DYNAMIC)) {
				continue;
			}
			buildFinding(getFindingMessage(entity), buildLocation().forEntity(entity))
					.createAndStore();
		}
	}

	private boolean ignoreFile(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Only META entities with subtype "using" can cause the skip.
			if (entity.getType() != EShallowEntityType.META || !entity.getSubtype().equals("using")) {
				continue;
			}

			// The joined token text may contain the namespace anywhere, not only at its start.
			if (TokenStreamTextUtils.concatTokenTexts(entity.includedTokens()).contains(MICROSOFT_OFFICE_INTEROP)) {
				return true;
			}
		}
		return false;
	}

	/** @return the message for a found entity. */
	private String getFindingMessage(ShallowEntity entity) {
		return "Avoid `dynamic` on " + entity.getName();
	}
}
