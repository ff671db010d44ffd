package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Base clase for a check that checks if classes implement both hashcode and
 * equals methods.
 */
public abstract class HashCodeAndEqualsCheckBase extends CheckImplementationBase{
	
	/** Get the used name (depending on the supported langauge) */
	protected abstract String getHashCodeName();
	
	/** Get the used name (depending on the supported language). */
	protected abstract String getEqualsName();
	
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);
		for(ShallowEntity type : types) {
			processEntity(type);
		}	
	}
	
	/**
	 * Process entity to find which of the methods "hashcode" or "equals" is existent
	 * in the typ (if only one ist found a finding is created)
	 */
	private void processEntity(ShallowEntity entity) {
		// `equals` is identified by exactly one parameter and `hashCode` by none, so overloads
		// with other arities are not counted.
		ShallowEntity equalsEntity = getMethodEntity(entity, getEqualsName(), 1);
		ShallowEntity hashCodeEntity = getMethodEntity(entity, getHashCodeName(), 0);

		String formattedHashcodeName = MarkupUtils.formatAsSourceCode(getHashCodeName() + "()");
		String formattedEqualsName = MarkupUtils.formatAsSourceCode(getEqualsName() + "()");
		String formattedEntityName = MarkupUtils.formatAsSourceCode(entity.getName());

		// Both methods are not implemented
		if (equalsEntity == null && hashCodeEntity == null) {
			return;
		}

		// Only equals is implemented, but not hashcode
		if (equalsEntity != null && hashCodeEntity == null) {
			// The finding is placed at the first line of the equals method.
			buildFinding(
					formattedEqualsName + " but not " + formattedHashcodeName + " implemented in class "
							+ formattedEntityName, buildLocation().forEntityFirstLine(equalsEntity))
					.createAndStore();
			// Only hashcode is implemented, but not equals
		} else if (equalsEntity == null && hashCodeEntity != null ) {
			// Subclasses can suppress only this direction. A missing hashCode is always reported.
			if (createFindingForMissingEquals(entity)) {
				buildFinding(formattedHashcodeName + " but not " + formattedEqualsName
						+ " implemented in class " + formattedEntityName,
						buildLocation().forEntityFirstLine(hashCodeEntity)).createAndStore();
			}
		}
	}

	/**
	 * Provides an interface to check if a finding should be created when a hashcode
	 * is defined but not a equals method.
	 */
	protected boolean createFindingForMissingEquals(ShallowEntity entity) {
		return true;
	}

	/**
	 * Retrieves the entity of a specific method
	 */
	private ShallowEntity getMethodEntity(ShallowEntity type, String methodName, int parameterCount) {
		for (ShallowEntity methodEntity : selectRelevantMethods(type, methodName)) {
			// The parameter count is taken from the parameter name tokens. The first method with a
			// matching count wins.
			if (ShallowParsingUtils.extractParameterNameTokens(methodEntity).size() == parameterCount) {
				return methodEntity;
			}
		}
		return null;
	}

	/**
	 * Selects all child methods of the given type with the given name.
	 */
	protected List<ShallowEntity> selectRelevantMethods(ShallowEntity type, String methodName) {
		// Only direct children with subtype "method" are selected, so methods of nested types
		// never count for the outer type.
		return type.getChildren().stream()
				.filter(child -> EShallowEntityType.METHOD == child.getType() && "method".equals(child.getSubtype())
						&& methodName.equals(child.getName()))
				.collect(Collectors.toList());
	}
}
