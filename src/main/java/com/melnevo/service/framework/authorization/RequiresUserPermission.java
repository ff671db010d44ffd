package com.melnevo.service.framework.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service method acts on the users named by a path or a query parameter (exactly one of the two must be given):
 * it may only be called by these users themselves or by users who may manage users.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresUserPermission {

	/** The path parameter holding the user name. */
	String userPathParameter() default "";

	/** The query parameter holding the user names. */
	String userQueryParameter() default "";
}
