package com.melnevo.core.cdi;

import jakarta.enterprise.inject.se.SeContainerInitializer;
import jakarta.enterprise.inject.spi.Extension;

/**
 * Collects what the {@link CdiConfiguration}s contribute to the CDI container: it hands the extensions and bean
 * classes to the {@link SeContainerInitializer} that starts the container.
 */
public class CdiInitializationContext {

	/** The initializer of the container to start. */
	private final SeContainerInitializer initializer;

	/** Constructor. */
	public CdiInitializationContext(SeContainerInitializer initializer) {
		this.initializer = initializer;
	}

	/** Adds the portable extension of the given class; returns this context for chaining. */
	@SuppressWarnings("unchecked")
	public CdiInitializationContext addExtensionClass(Class<? extends Extension> extensionClass) {
		initializer.addExtensions(extensionClass);
		return this;
	}

	/** Adds the given class as a bean class; returns this context for chaining. */
	public CdiInitializationContext addBeanClass(Class<?> beanClass) {
		// The class is handed on at once. This context keeps nothing itself.
		initializer.addBeanClasses(beanClass);
		return this;
	}
}
