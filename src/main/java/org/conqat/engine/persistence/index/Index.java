package org.conqat.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.conqat.engine.persistence.index.schema.EStorageOption;

/** Marks an index class and names the store it is kept in. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {

	/** The name of the index, also the default name of its store. */
	String name();

	/** The storage options of the index. */
	EStorageOption[] options() default {};

	/** The classes of the values the index stores. */
	Class<?>[] valueClasses() default {};
}
