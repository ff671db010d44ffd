package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method as part of the public, versioned API: it also answers requests for the versioned media
 * types of every version from {@link #since()} up to, but excluding, {@link #deprecatedSince()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PublicApi {

	/** The first version with this method. */
	EMelnevoVersion since();

	/** The first version without this method; {@link EMelnevoVersion#VERSION_1_0_0} means not deprecated. */
	EMelnevoVersion deprecatedSince() default EMelnevoVersion.VERSION_1_0_0;
}
