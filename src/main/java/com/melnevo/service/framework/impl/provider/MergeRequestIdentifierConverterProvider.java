/*
 * Provides a converter that builds MergeRequestIdentifier objects with
 * MergeRequestIdentifier.fromString. Any InvalidValueException that fromString throws reaches the
 * base class and becomes a 400 response.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.index.shared.MergeRequestIdentifier;

/**
 * Converts strings to {@link org.conqat.engine.index.shared.MergeRequestIdentifier} objects.
 */
@Provider
public class MergeRequestIdentifierConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		if (rawType.isAssignableFrom(MergeRequestIdentifier.class)) {
			return (ParamConverter<P>) new MergeRequestIdentifierConverter(annotations);
		}
		return null;
	}

	private static class MergeRequestIdentifierConverter extends GenericConverterBase<MergeRequestIdentifier> {
		private MergeRequestIdentifierConverter(Annotation[] annotations) {
			// No empty-value check or IllegalArgumentException wrapping is done here, unlike the
			// project ID converters. Only InvalidValueException is translated into a bad request.
			super(annotations, value -> MergeRequestIdentifier.fromString(value));
		}
	}

}
