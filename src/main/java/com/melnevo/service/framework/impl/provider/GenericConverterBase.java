/*
 * Shared base for the parameter converters. A subclass supplies a function from string to value
 * that may throw InvalidValueException. fromString applies that function and rewrites the
 * exception into a BadRequestException that names the parameter, so a malformed value produces a
 * 400 response. The parameter name is resolved once, from the annotations, when the converter is
 * created.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.service.framework.impl.util.JerseyParameterNameProvider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;

import java.lang.annotation.Annotation;

import org.conqat.lib.commons.function.FunctionWithException;

/**
 * Abstract base class for the converter classes below.
 */
/* package */ abstract class GenericConverterBase<T> implements ParamConverter<T> {

	private final String parameterName;

	private final FunctionWithException<String, T, InvalidValueException> converter;

	/* package */ GenericConverterBase(Annotation[] annotations,
			FunctionWithException<String, T, InvalidValueException> converter) {
		this.parameterName = JerseyParameterNameProvider.getParameterNameFromAnnotations(annotations);
		this.converter = converter;
	}

	@Override
	public T fromString(String value) {
		try {
			return converter.apply(value);
		} catch (InvalidValueException e) {
			// For a parameter named "color" with the value "blurple", the message reads "color
			// blurple is invalid: " followed by the converter's reason. The original exception is
			// kept as the cause.
			throw new BadRequestException(parameterName + " " + value + " is invalid: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString(T object) {
		return object.toString();
	}

}
