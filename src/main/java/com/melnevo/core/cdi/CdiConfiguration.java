package com.melnevo.core.cdi;

/**
 * Contributes extensions and bean classes to the CDI container of the server before it starts. Each module that
 * needs CDI provides one implementation.
 */
public interface CdiConfiguration {

	/** Adds this module's extensions and bean classes to the context. */
	void configure(CdiInitializationContext context);
}
