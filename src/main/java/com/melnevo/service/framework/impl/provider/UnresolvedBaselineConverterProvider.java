/*
 * Supplies a JAX-RS converter for UnresolvedBaseline parameters whenever the requested type can
 * hold one, handing each string to UnresolvedBaseline.parse through GenericConverterBase.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.index.code_change.UnresolvedBaseline;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converter provider of {@link UnresolvedBaseline}s
 */
@Provider
public class UnresolvedBaselineConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		if (rawType.isAssignableFrom(UnresolvedBaseline.class)) {
			return (ParamConverter<P>) new UnresolvedBaselineConverter(annotations);
		}
		return null;
	}

	private static class UnresolvedBaselineConverter extends GenericConverterBase<UnresolvedBaseline> {

		private UnresolvedBaselineConverter(Annotation[] annotations) {
			// Here null is not filtered and exceptions are not rewrapped, so whatever parse does
			// with the string or throws reaches the caller unchanged.
			super(annotations, value -> UnresolvedBaseline.parse((String) value));
		}
	}
}
