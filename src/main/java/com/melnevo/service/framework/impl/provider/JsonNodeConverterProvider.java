/*
 * Provides a converter that parses a parameter's JSON text into a Jackson JsonNode through
 * JsonUtils. A JsonSerializationException is reported as an InvalidValueException, which the base
 * class turns into a 400 response. Empty or null input gets no special handling here, so it goes
 * to the parser as is.
 */
package com.melnevo.service.framework.impl.provider;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;

/**
 * Converts a JSON string into a {@link JsonNode}
 */
@Provider
public class JsonNodeConverterProvider implements ParamConverterProvider {
	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// isAssignableFrom also matches supertypes of JsonNode, including Object.
		if (rawType.isAssignableFrom(JsonNode.class)) {
			return (ParamConverter<P>) new JsonNodeConverter(annotations);
		}
		return null;
	}

	private static class JsonNodeConverter extends GenericConverterBase<JsonNode> {
		private JsonNodeConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static JsonNode convert(String json) throws InvalidValueException {
			try {
				return JsonUtils.deserializeFromJson(json);
			} catch (JsonSerializationException e) {
				// The fixed text replaces the parser's message in the bad-request response, and
				// the parser exception is kept as the cause.
				throw new InvalidValueException("Unable to parse JSON string", e);
			}
		}
	}

}
