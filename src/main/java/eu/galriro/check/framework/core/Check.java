package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link CheckImplementationBase} subclass as a check and describes it. The check registry finds all classes
 * with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Check {

	/** The id of the check, unique among all checks. */
	String id();

	/** The languages of the files the check runs on. */
	ELanguage[] languages();

	/** What the check needs from the context besides tokens and text. */
	ECheckParameter[] parameters() default {};

	/** The kinds of code the check runs on; empty means all code. */
	ECheckTarget[] target() default {};

	/** The extraction phases whose results the check reads. */
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};

	/** The readable name of the check; empty means it is derived from the class name. */
	String name() default "";

	/** The name of the findings group of the check. */
	String groupName() default "";
}
