package com.melnevo.core.analysis.configuration.model.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Exposes a field of a connector descriptor as an option of the connector, set from the connector configuration. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** The name of the option in the connector configuration. */
	String name();

	/** What the option means. */
	String description() default "";

	/** Whether the option must have a value. */
	boolean required() default false;

	/** Who sees the option. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Whether the value is a text of several lines. */
	boolean multilineText() default false;

	/** Who sees an option. */
	enum EConfigVisibility {

		/** Every user who configures the connector. */
		DEFAULT,

		/** Users who show the advanced options. */
		ADVANCED,

		/** Users who show the expert options. */
		EXPERT
	}
}
