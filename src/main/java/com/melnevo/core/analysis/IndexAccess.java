package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an analysis step that gets the project index of its type, opened for the job's project before each
 * job: in its own store, or in the store named by {@link #indexName()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IndexAccess {

	/** How the step accesses the index. */
	EIndexAccessMode value();

	/** The name of the store, empty for the index's own store. */
	String indexName() default "";

	/**
	 * Marks a field of an analysis step that gets an index of its type in a store that the trigger's configuration
	 * names (e.g. the store of one connector), see
	 * {@link com.melnevo.core.analysis.configuration.TriggerBuilder#setDynamicIndexName(Class, String)}.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@interface Dynamic {

		/** How the step accesses the index. */
		EIndexAccessMode value();
	}
}
