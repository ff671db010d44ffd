package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Resolution of the types of the variables of a file, available to checks with the type resolution parameter. */
public interface ITypeResolution {

	/** Returns the variables and imported namespaces visible at the given entity of the file. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
