/*
 * Provides a converter for parameters typed as IProjectId. ProjectIdBase.convert chooses the
 * concrete project ID. Its IllegalArgumentException is turned into an InvalidValueException, so a
 * malformed ID becomes a 400 response. This provider does no empty-string check of its own.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.index.shared.IProjectId;
import org.conqat.engine.index.shared.ProjectIdBase;

/**
 * Converts project ID strings into {@link IProjectId}s
 */
@Provider
public class IProjectIdConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// IProjectId is itself the target type here, so this check has no interface exclusion,
		// unlike the internal and public ID providers.
		if (rawType.isAssignableFrom(IProjectId.class)) {
			return (ParamConverter<P>) new IProjectIdConverter(annotations);
		}
		return null;
	}

	private static class IProjectIdConverter extends GenericConverterBase<IProjectId> {
		private IProjectIdConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static IProjectId convert(String projectId) throws InvalidValueException {
			try {
				// The message from IllegalArgumentException is reused unchanged as the reason in
				// the bad-request text.
				return ProjectIdBase.convert(projectId);
			} catch (IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
