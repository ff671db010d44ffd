package com.melnevo.service.framework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose service info must not open the storage system of the requested project (e.g. because
 * the method works while the project's storage is unavailable).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoProjectStorageSystem {
	// marker annotation
}
