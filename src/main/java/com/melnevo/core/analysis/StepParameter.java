package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step that gets the value of the trigger parameter of the name before each job: a
 * string, a number, a boolean or a class (by its name).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepParameter {

	/** The name of the trigger parameter. */
	String value();

	/** Whether the trigger may lack the parameter; the field then keeps its value. */
	boolean optional() default false;
}
