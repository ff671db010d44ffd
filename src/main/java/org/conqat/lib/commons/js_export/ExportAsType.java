package org.conqat.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the TypeScript type that a field or getter of a type marked with {@link ExportToTypeScript} is exported
 * as.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ExportAsType {

	/** The TypeScript type, e.g. {@code Array<{offset: number}>}. */
	String value();
}
