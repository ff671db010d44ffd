package org.conqat.engine.persistence.index;

/** Marker for index classes: annotated with {@link Index} and constructed over an {@code IStore}. */
public interface IStorageIndex {

	/** Returns the {@link Index} annotation of the index class; fails if the class has none. */
	static Index getIndexAnnotation(Class<?> indexClass) {
		// Index is not marked inherited, so a subclass of an annotated index class must carry its
		// own annotation.
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no @Index annotation");
		}
		return annotation;
	}
}
