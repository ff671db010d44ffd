package com.melnevo.service.framework.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lets the storage system of a service method (or of all methods of a service class) cache store reads and opened
 * indexes during the call.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ReadCacheEnabled {

	/** The maximal number of cached entries per store. */
	long maximumStoreCacheSize() default 10_000;
}
