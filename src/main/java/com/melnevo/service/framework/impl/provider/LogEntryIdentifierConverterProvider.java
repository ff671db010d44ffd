/*
 * Provides a converter that decodes encoded strings into LogEntryIdentifier objects with
 * LogEntryIdentifier.decodeIdentifier. A null value passes through as null. An
 * IllegalArgumentException thrown while decoding becomes an InvalidValueException, which the base
 * class reports as a 400 response naming the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.log.LogEntryIdentifier;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converts strings to log entry identifiers.
 */
@Provider
public class LogEntryIdentifierConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type type, Annotation[] annotations) {
		if (rawType.isAssignableFrom(LogEntryIdentifier.class)) {
			return (ParamConverter<T>) new LogEntryIdentifierConverter(annotations);
		}
		return null;
	}

	private static class LogEntryIdentifierConverter extends GenericConverterBase<LogEntryIdentifier> {
		LogEntryIdentifierConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static LogEntryIdentifier convert(String encoded) throws InvalidValueException {
			// Only null is passed through. An empty string still goes to decodeIdentifier, unlike
			// the empty-string checks in the project ID converters.
			if (encoded == null) {
				return null;
			}
			try {
				return LogEntryIdentifier.decodeIdentifier(encoded);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
