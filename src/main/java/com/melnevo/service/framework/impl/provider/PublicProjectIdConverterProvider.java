/*
 * Provides a converter that turns project ID strings into PublicProjectId objects. An empty or
 * null value becomes null. A value the PublicProjectId constructor rejects with
 * IllegalArgumentException is rethrown as InvalidValueException, and the base class reports it as
 * a 400 response naming the parameter.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Converts Project IDs from URIs, headers or query parameters into public project IDs.
 */
@Provider
public class PublicProjectIdConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Interface types are excluded. Otherwise isAssignableFrom would claim parameters typed as
		// any interface that PublicProjectId implements, and those are left to other providers.
		// Object still matches.
		if (rawType.isAssignableFrom(PublicProjectId.class) && !rawType.isInterface()) {
			return (ParamConverter<P>) new PublicProjectIdConverter(annotations);
		}
		return null;
	}

	private static class PublicProjectIdConverter extends GenericConverterBase<PublicProjectId> {
		private PublicProjectIdConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static PublicProjectId convert(String projectId) throws InvalidValueException {
			// An absent optional parameter becomes null instead of reaching the constructor.
			if (StringUtils.isEmpty(projectId)) {
				return null;
			}
			try {
				return new PublicProjectId(projectId);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
