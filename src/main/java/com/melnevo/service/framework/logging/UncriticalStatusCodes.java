package com.melnevo.service.framework.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Holds several {@link UncriticalStatusCode}s of a service method. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UncriticalStatusCodes {

	/** The uncritical status codes. */
	UncriticalStatusCode[] value();
}
