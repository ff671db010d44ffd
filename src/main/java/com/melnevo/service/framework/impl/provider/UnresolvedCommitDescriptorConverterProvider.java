/*
 * Supplies a JAX-RS converter for UnresolvedCommitDescriptor parameters whenever the requested
 * type can hold one, parsing each string with UnresolvedCommitDescriptorUtils.parseCommit.
 */
package com.melnevo.service.framework.impl.provider;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Converter provider of {@link UnresolvedCommitDescriptor}s
 */
@Provider
public class UnresolvedCommitDescriptorConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Matches the requested type or any supertype of the descriptor, such as Object; null
		// tells the runtime this provider does not handle the type.
		if (rawType.isAssignableFrom(UnresolvedCommitDescriptor.class)) {
			return (ParamConverter<P>) new UnresolvedCommitDescriptorConverter(annotations);
		}
		return null;
	}

	private static class UnresolvedCommitDescriptorConverter extends GenericConverterBase<UnresolvedCommitDescriptor> {

		private UnresolvedCommitDescriptorConverter(Annotation[] annotations) {
			super(annotations, value -> convert((String) value));
		}

		/**
		 * There is no null check here, so a null string is passed straight to parseCommit.
		 */
		private static UnresolvedCommitDescriptor convert(String commitString) throws InvalidValueException {
			try {
				return UnresolvedCommitDescriptorUtils.parseCommit(commitString);
			} catch (BadRequestException | IllegalArgumentException e) {
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}
}
