package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a {@link ConnectorDescriptorBase} that connector configurations of its type are loaded into. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConnectorDescriptor {
	// marker
}
