/*
 * Provides a converter that turns project ID strings into InternalProjectId objects. An empty or
 * null value becomes null. A value the InternalProjectId constructor rejects with
 * IllegalArgumentException is rethrown as InvalidValueException, and the base class reports it as
 * a 400 response.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Converts Project IDs from URIs, headers or query parameters to internal IDs.
 */
@Provider
public class InternalProjectIdConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Interface types are excluded. Otherwise isAssignableFrom would claim parameters typed as
		// any interface that InternalProjectId implements, and those are left to other providers.
		// Object still matches.
		if (rawType.isAssignableFrom(InternalProjectId.class) && !rawType.isInterface()) {
			return (ParamConverter<P>) new InternalProjectIdConverter(annotations);
		}
		return null;
	}

	private static class InternalProjectIdConverter extends GenericConverterBase<InternalProjectId> {
		private InternalProjectIdConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static InternalProjectId convert(String projectId) throws InvalidValueException {
			// An absent optional parameter arrives as null instead of being passed to the
			// constructor and rejected.
			if (StringUtils.isEmpty(projectId)) {
				return null;
			}
			try {
				return new InternalProjectId(projectId);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
