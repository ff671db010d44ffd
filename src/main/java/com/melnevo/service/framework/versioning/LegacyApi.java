package com.melnevo.service.framework.versioning;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method (or all methods of a service class) of the legacy API, which answers in plain text with
 * "success" or, on errors, "failure".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface LegacyApi {
	// marker annotation
}
