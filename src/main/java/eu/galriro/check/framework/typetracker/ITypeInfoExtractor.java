package eu.galriro.check.framework.typetracker;

import java.util.List;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Extracts the variables an entity declares, e.g. the fields of an attribute or the parameters of a method. */
public interface ITypeInfoExtractor {

	/** Returns the variables declared by the entity itself (not by its children), in declaration order. */
	List<TypedVariable> extract(ShallowEntity entity);
}
