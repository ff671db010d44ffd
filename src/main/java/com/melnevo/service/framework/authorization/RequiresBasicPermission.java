package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service method may only be called by users who hold all the given permissions on the entities of the scope
 * that are named by a path or a query parameter (exactly one of the two must be given).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresBasicPermission {

	/** The scope of the entities. */
	EBasicPermissionScope scope();

	/** The required permissions. */
	EBasicPermission[] permissions();

	/** The path parameter holding the entity name. */
	String entityPathParameter() default "";

	/** The query parameter holding the entity names. */
	String entityQueryParameter() default "";
}
