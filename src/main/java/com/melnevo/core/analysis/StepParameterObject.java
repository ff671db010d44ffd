package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step that gets a new object of its type (created with its constructor without
 * parameters) whose fields marked with {@link StepParameter} are set from the trigger parameters before each job.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepParameterObject {
	// marker
}
