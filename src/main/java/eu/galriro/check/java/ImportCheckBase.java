package eu.galriro.check.java;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that are based on import statements.
 */
public abstract class ImportCheckBase extends CheckImplementationBase {

	/**
	 * Visits all import statements.
	 */
	@Override
	public void execute() throws CheckException {
		// Only direct top-level entities are visited, so nested entities are never passed to
		// processEntity.
		for (ShallowEntity topLevelEntity : context.getAbstractSyntaxTree(getCodeViewOption())) {
			// only top-level import entities are processed
			if (topLevelEntity.getType() != EShallowEntityType.META) {
				continue;
			}
			// Besides imports, META entities can have other subtypes such as package declarations,
			// which are skipped here.
			if (!"import".equals(topLevelEntity.getSubtype())) {
				continue;
			}

			processEntity(topLevelEntity);
		}
	}

	/** Process a single import entity. */
	protected abstract void processEntity(ShallowEntity importEntity) throws CheckException;

}
