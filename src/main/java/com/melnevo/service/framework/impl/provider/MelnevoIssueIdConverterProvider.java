/*
 * Provides a converter that turns internal issue ID strings into MelnevoIssueId objects through
 * MelnevoIssueId.fromInternalId. An empty or null value becomes null. An IllegalArgumentException
 * becomes an InvalidValueException, which the base class reports as a 400 response.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Converts strings to {@link com.melnevo.wia.MelnevoIssueId} objects.
 */
@Provider
public class MelnevoIssueIdConverterProvider implements ParamConverterProvider {
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// Uses exact class equality, so parameters typed as Object or another supertype are not
		// claimed, unlike the isAssignableFrom checks in the other providers.
		if (MelnevoIssueId.class.equals(rawType)) {
			// Putting the suppression on the local variable limits it to this one cast.
			@SuppressWarnings("unchecked")
			ParamConverter<T> converter = (ParamConverter<T>) new MelnevoIssueIdConverter(annotations);
			return converter;
		}
		return null;
	}

	private static class MelnevoIssueIdConverter extends GenericConverterBase<MelnevoIssueId> {
		private MelnevoIssueIdConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static MelnevoIssueId convert(String issueId) throws InvalidValueException {
			if (StringUtils.isEmpty(issueId)) {
				return null;
			}
			try {
				return MelnevoIssueId.fromInternalId(issueId);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}
}
