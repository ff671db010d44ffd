package eu.galriro.check.framework.shallowparser.util;

import java.util.List;
import java.util.function.Predicate;

import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Predicates for selecting {@link ShallowEntity}s. */
public final class EntitySelectionPredicates {

	/** Subtype of annotation entities. */
	private static final String ANNOTATION_SUBTYPE = "annotation";

	private EntitySelectionPredicates() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a predicate that selects types. */
	public static Predicate<ShallowEntity> type() {
		return entity -> entity.getType() == EShallowEntityType.TYPE;
	}

	/**
	 * Returns a predicate that selects entities annotated with the given annotation. Annotations are the META
	 * entities directly preceding the entity among its siblings; the name may be given with or without "@".
	 */
	public static Predicate<ShallowEntity> annotated(String annotationName) {
		// Only one leading "@" is stripped, so "Deprecated" and "@Deprecated" select the same
		// entities.
		String name = StringUtils.stripPrefix(annotationName, "@");
		return entity -> {
			// Top-level entities have no parent, so they never count as annotated.
			if (entity.getParent() == null) {
				return false;
			}
			List<ShallowEntity> siblings = entity.getParent().getChildren();
			// Walks back from the sibling just before the entity and stops at the first sibling
			// that is not an annotation.
			for (int i = siblings.indexOf(entity) - 1; i >= 0 && isAnnotation(siblings.get(i)); i--) {
				if (name.equals(siblings.get(i).getName())) {
					return true;
				}
			}
			return false;
		};
	}

	/** Returns whether the entity is an annotation. */
	private static boolean isAnnotation(ShallowEntity entity) {
		// The constant comes first, so a null subtype gives false.
		return entity.getType() == EShallowEntityType.META && ANNOTATION_SUBTYPE.equals(entity.getSubtype());
	}
}
