package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.conqat.engine.core.configuration.EFeatureToggle;

/** Describes an {@link IOption} class. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Option {

	/** The option name, the key under which the option is stored. */
	String id();

	/** The name shown to users. */
	String name();

	/** The level the option is configured at. */
	EOptionType type();

	/** Whether several entries, told apart by a selector, may be configured. */
	boolean multiOption() default false;

	/** The selector of the entry of a multi-option created by default. */
	String defaultMultiEntryName() default "";

	/** The category under which the option is shown. */
	EOptionCategory category();

	/** Feature toggles that must be enabled for the option to be shown. */
	EFeatureToggle[] visibilityFeatureToggle() default {};

	/** The description shown to users (Markdown). */
	String description() default "";
}
