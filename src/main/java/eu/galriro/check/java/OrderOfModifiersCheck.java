/*
 * Reports methods and attributes whose leading modifiers are out of order according to a priority
 * table. Each entity's tokens are walked from the start for as long as they are listed modifiers.
 * Priorities may stay the same or rise, and the first drop yields one finding on the offending
 * token.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Finds modifiers which are listed in an incorrect order.
 */
@Check(id = "cqse-order-of-modifiers", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class OrderOfModifiersCheck extends CheckImplementationBase {

	/** Priorities for the modifier order. */
	private static final Map<String, Integer> MODIFIER_ORDER = Map.ofEntries(
			Map.entry("public", 1),
			Map.entry("private", 1),
			Map.entry("protected", 1),
			Map.entry("abstract", 2),
			Map.entry("static", 3),
			Map.entry("default", 3),
			Map.entry("final", 4),
			Map.entry("transient", 5),
			Map.entry("volatile", 6),
			Map.entry("synchronized", 7),
			Map.entry("native", 8),
			Map.entry("strictfp", 9));

	/**{@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity selectedEntity : selectedEntities) {
			processEntity(selectedEntity);
		}
	}

	/**
	 * Checks the modifiers for the given entity. If any modifier has a higher priority than
	 * another modifier which is listed after it, a new finding will be added.
	 */
	private void processEntity(ShallowEntity entity) {
		// Starting at 0 lets the first modifier always pass, because every priority is at least 1.
		int previousPriority = 0;
		for (IToken token : entity.includedTokens()) {
			// Walking stops at the first token that is not a listed modifier, such as the type,
			// the name or an annotation, so only the leading run of modifiers is compared.
			if (!MODIFIER_ORDER.containsKey(token.getText())) {
				return;
			}

			// Equal priorities are allowed, e.g. `public` and `private` are both 1. With `static
			// public`, `static` sets 3, then `public` has 1, which is less than 3, so the finding
			// lands on `public`.
			if (MODIFIER_ORDER.get(token.getText()) < previousPriority) {
				buildFinding("Modifiers of `" + entity.getName() + "` are in wrong order",
						buildLocation().forToken(token)).createAndStore();
				// Returning here limits each entity to at most one finding.
				return;
			}

			previousPriority = MODIFIER_ORDER.get(token.getText());
		}
	}

}
