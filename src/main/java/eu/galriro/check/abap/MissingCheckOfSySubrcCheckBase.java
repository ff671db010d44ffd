package eu.galriro.check.abap;

import java.util.Set;

import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class of checks about statements after which the return code sy-subrc must be checked. */
public abstract class MissingCheckOfSySubrcCheckBase extends CheckImplementationBase {

	/** The subtypes of the statements that branch on a condition. */
	private static final Set<String> CONDITIONAL_SUBTYPES = Set.of("if", "elseif", "check", "case");

	/**
	 * Returns whether the entity is a conditional statement (IF, ELSEIF, CHECK or CASE) whose condition reads
	 * sy-subrc; false for null.
	 */
	protected static boolean isConditionalOnSySubrc(ShallowEntity entity) {
		// CASE counts here as a statement that reads sy-subrc, and WHILE does not, unlike the set
		// in AbapConditionalStatementsCheckBase.
		if (entity == null || entity.getType() != EShallowEntityType.STATEMENT
				|| !CONDITIONAL_SUBTYPES.contains(entity.getSubtype())) {
			return false;
		}
		// Only the start tokens are searched, and matching ignores case, so "SY-SUBRC" matches as
		// well.
		return entity.ownStartTokens().stream().anyMatch(token -> token.getText().equalsIgnoreCase("sy-subrc"));
	}
}
