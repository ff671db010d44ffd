/*
 * Supplies JAX-RS parameter conversion for UniformPath values: getConverter returns a converter
 * only when the requested type can hold a UniformPath. That converter parses the raw string with
 * UniformPathCompatibilityUtil and rethrows a parse failure as InvalidValueException.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.lib.commons.uniformpath.UniformPath;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Converter provider of {@link UniformPath}s
 */
@Provider
public class UniformPathConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// The check runs on the requested type, so a parameter declared as a supertype such as
		// Object also matches; returning null lets the runtime try other providers.
		if (rawType.isAssignableFrom(UniformPath.class)) {
			return (ParamConverter<P>) new UniformPathConverter(annotations);
		}
		return null;
	}

	private static class UniformPathConverter extends GenericConverterBase<UniformPath> {

		private UniformPathConverter(Annotation[] annotations) {
			super(annotations, value -> convert((String) value));
		}

		private static UniformPath convert(String uniformPath) throws InvalidValueException {
			// An absent parameter converts to null instead of failing.
			if (uniformPath == null) {
				return null;
			}
			try {
				return UniformPathCompatibilityUtil.convert(uniformPath);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}
}
