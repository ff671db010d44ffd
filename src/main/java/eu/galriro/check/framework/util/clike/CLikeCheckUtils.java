package eu.galriro.check.framework.util.clike;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for checks of C-like languages. */
public final class CLikeCheckUtils {

	private CLikeCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the entity returns or stores the value of its expression: a return statement, a local variable
	 * declaration or an attribute (field).
	 */
	public static boolean isReturnStatementOrVariableDeclaration(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			return true;
		}
		// && binds tighter than ||, so only simple statements must be named "return"; every local
		// variable declaration counts.
		return entity.getType() == EShallowEntityType.STATEMENT && ("local variable".equals(entity.getSubtype())
				|| "simple statement".equals(entity.getSubtype()) && "return".equals(entity.getName()));
	}
}
