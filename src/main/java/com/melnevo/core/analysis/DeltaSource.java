package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link KeyDelta} field of an analysis step that gets the keys that the step before it added, changed or
 * deleted in the index at the job's commit (handed on as the job's parameter).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DeltaSource {

	/** The class of the index whose keys changed. */
	Class<?> value();

	/** The name of the index's store. */
	String indexName();
}
