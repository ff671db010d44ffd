package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that report entities with a finding on the entity's first line. Subclasses select the
 * entities in {@link #execute()} and pass each violating one to {@link #processEntity(ShallowEntity)}.
 */
public abstract class EntityFirstLineFindingCheckBase extends CheckImplementationBase {

	/** Reports the entity with a finding on its first line. */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The finding marks only the entity's first line, not its whole range.
		buildFinding(getFindingMessage(entity), buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

	/** Returns the message of the finding for the entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);
}
