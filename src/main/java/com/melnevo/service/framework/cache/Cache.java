package com.melnevo.service.framework.cache;

import com.melnevo.service.framework.cache.etag.IETagContributor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows caching the answers of a GET service method (or of all methods of a service class). The elements set the
 * Cache-Control header. Without ETag contributors, the server keeps answers in memory for {@link #maxAge()}
 * seconds; with contributors, clients revalidate their copy with an ETag built from the contributors' fragments.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Cache {

	/** The max-age directive in seconds; negative for none. */
	int maxAge() default -1;

	/** The private directive. */
	boolean isPrivate() default false;

	/** The must-revalidate directive. */
	boolean mustRevalidate() default false;

	/** The no-store directive. */
	boolean noStore() default false;

	/** The no-transform directive. */
	boolean noTransform() default false;

	/** The classes (with a public no-argument constructor) whose fragments make up the ETag. */
	Class<? extends IETagContributor>[] eTagContributors() default {};
}
