/*
 * Flags READ TABLE statements whose INTO target starts with a less-than token, as in a
 * field-symbol such as <fs>. execute hands every statement entity in the syntax tree to
 * processEntity. processEntity filters by the leading tokens and marks the INTO token together
 * with the token after it.
 */
package eu.galriro.check.abap;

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

import java.util.List;

@Check(id = "cqse-read-table-memory-assign", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ReadTableMemoryAssignCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				nestedEntity -> EShallowEntityType.STATEMENT == nestedEntity.getType())) {
			processEntity(entity);
		}
	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// Any statement not beginning with the READ and TABLE tokens is ignored.
		if (!TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.READ, ETokenType.TABLE })) {
			return;
		}

		// The search starts at index 2, just past READ TABLE. For READ TABLE itab INTO <fs>, INTO
		// sits at index 3 and the returned index is 3. The finding then spans subList(3, 5), which
		// is INTO and the LT token. The sequence match guarantees both of those tokens exist.
		int findingIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 2,
				new ETokenType[] { ETokenType.INTO, ETokenType.LT });
		if (findingIndex != -1) {
			buildFinding("`READ TABLE` using `INTO` with field-symbol",
					buildLocation().forTokens(tokens.subList(findingIndex, findingIndex + 2))).createAndStore();
		}
	}
}
