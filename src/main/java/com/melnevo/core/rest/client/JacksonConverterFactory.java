package com.melnevo.core.rest.client;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Writes request bodies as JSON and reads response bodies as JSON with the given Jackson mapper; a {@link String}
 * result is the plain text of the body. A body without content, empty or an empty JSON object (as Google's APIs answer
 * writes), reads as {@code null}, without binding to the result type.
 */
class JacksonConverterFactory extends Converter.Factory {

	/**
	 * Declares UTF-8, the encoding writeValueAsBytes produces.
	 */
	private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

	private final ObjectMapper objectMapper;

	JacksonConverterFactory(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
			retrofit2.Retrofit retrofit) {
		if (type == String.class) {
			// The text is returned as it is, so a JSON string keeps its quotes; no JSON is parsed.
			return ResponseBody::string;
		}
		// Built once per method type, not per answer.
		ObjectReader reader = objectMapper.readerFor(objectMapper.constructType(type));
		return body -> {
			// Closes the body even when binding fails.
			try (body) {
				JsonNode content = objectMapper.readTree(body.charStream());
				// Empty content, a missing node and {} all give null, so the result type need not
				// accept them.
				return content == null || content.isMissingNode() || content.isObject() && content.isEmpty() ? null
						: reader.readValue(content);
			}
		};
	}

	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
			Annotation[] methodAnnotations, retrofit2.Retrofit retrofit) {
		// Writes with the declared type rather than the runtime class of the value.
		ObjectWriter writer = objectMapper.writerFor(objectMapper.constructType(type));
		return value -> RequestBody.create(writer.writeValueAsBytes(value), JSON);
	}
}
