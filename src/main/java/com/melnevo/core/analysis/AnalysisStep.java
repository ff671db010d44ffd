package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as an analysis step that a project's configuration can add as trigger. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnalysisStep {

	/** Hints on how the step's jobs are scheduled. */
	EAnalysisStepParameter[] hints() default {};
}
