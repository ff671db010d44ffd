package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.roles.EGlobalPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The service method may only be called by users who hold the given global permission. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresGlobalPermission {

	/** The required global permission. */
	EGlobalPermission value();
}
