package eu.galriro.check.framework.util.filter;

import java.util.HashSet;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/**
 * Filters Java entities that carry one of a set of annotations. An annotation is compared by the name written in the
 * code; a qualified annotation also matches by its (partially qualified) suffix, e.g. "lombok.Builder.Default" matches
 * "Builder.Default" and "Default".
 */
public class JavaAnnotatedEntityFilter {

	/** The names of the filtered annotations, without "@". */
	private final Set<String> annotationNames = new HashSet<>();

	/** Adds annotations (with or without "@") to filter. */
	public void addAnnotations(Set<String> annotations) {
		// Only one leading "@" is removed, so "@Override" and "Override" are the same entry.
		annotations.forEach(annotation -> annotationNames.add(annotation.startsWith("@") ? annotation.substring(1)
				: annotation));
	}

	/** Returns whether the entity (may be null) has one of the annotations. */
	public boolean isFiltered(ShallowEntity entity) {
		// A null entity is never filtered.
		if (entity == null) {
			return false;
		}
		return CLikeLanguageFeatureParserBase.getAnnotations(entity).stream().map(ShallowEntity::getName)
				.anyMatch(name -> annotationNames.stream()
						.anyMatch(filtered -> name.equals(filtered) || name.endsWith("." + filtered)));
	}
}
