package com.melnevo.service.framework.authentication;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation signifying that a given service method does not require a user to be logged in.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequiresNoLogin {
	/**
	 * Description of the login requirement of the method.
	 */
	String description() default "The API requires no login";
}
