package com.melnevo.service.framework.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The service method may only be called by users who satisfy the given combination of permissions. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresComplexPermission {

	/** The required combination of permissions. */
	EComplexPermission value();
}
