package com.melnevo.service.framework.logging;

import jakarta.ws.rs.core.Response;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.conqat.engine.core.logging.ELogLevel;

/**
 * An error status of the service method that is expected in normal use, so the exception causing it is logged at
 * the given level instead of as an error.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(UncriticalStatusCodes.class)
public @interface UncriticalStatusCode {

	/** The status. */
	Response.Status value();

	/** The level at which the exception is logged. */
	ELogLevel logLevel() default ELogLevel.INFO;
}
