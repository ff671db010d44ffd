package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EProjectPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service method may only be called by users who hold all the given permissions for the project named by the
 * {@code project} path parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresProjectPermission {

	/** The required project permissions. */
	EProjectPermission[] value();
}
