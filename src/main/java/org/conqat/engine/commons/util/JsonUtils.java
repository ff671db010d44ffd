package org.conqat.engine.commons.util;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Reads and writes JSON with Jackson. Objects are mapped by their fields (of any visibility, except static and
 * transient ones), not by getters and setters, so what is written is exactly the object's state; record components
 * and {@code @JsonProperty}/{@code @JsonCreator} annotations work as usual. Unknown properties are ignored when
 * reading, so data written by other versions or outside services can be read.
 */
public final class JsonUtils {

	/** The shared mapper, configured by {@link #defaultObjectMapperBuilder()}. It is thread-safe. */
	private static final ObjectMapper OBJECT_MAPPER = defaultObjectMapperBuilder().build();

	private JsonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a builder with the default configuration, for callers that need a differently configured mapper. */
	public static JsonMapper.Builder defaultObjectMapperBuilder() {
		// Order matters: ALL must switch detection off before FIELD and CREATOR are switched back
		// on. Getters and setters are never detected, so a computed getter never appears in the
		// JSON.
		return JsonMapper.builder().visibility(PropertyAccessor.ALL, Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, Visibility.ANY)
				.visibility(PropertyAccessor.CREATOR, Visibility.ANY)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	/** Returns the shared mapper. It must not be reconfigured. */
	public static ObjectMapper getObjectMapper() {
		// Shared across threads and callers, so any change would affect all of them.
		return OBJECT_MAPPER;
	}

	/**
	 * Serializes the given object to compact JSON. Fails with an {@link IllegalArgumentException} if the object
	 * cannot be serialized, which is a programming error.
	 */
	public static String serializeToJSON(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// JsonProcessingException is checked; it becomes unchecked here.
			throw new IllegalArgumentException(createSerializationErrorMessage(object, e), e);
		}
	}

	/** Like {@link #serializeToJSON(Object)}, but indented for people to read. */
	public static String serializeToJSONPrettyPrinted(Object object) {
		try {
			return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(createSerializationErrorMessage(object, e), e);
		}
	}

	private static String createSerializationErrorMessage(Object object, JsonProcessingException e) {
		// getOriginalMessage leaves out Jackson's location suffix.
		return "Cannot serialize object of " + object.getClass() + " to JSON: " + e.getOriginalMessage();
	}

	/** Parses the given JSON text into a tree. */
	public static JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException("Cannot parse JSON: " + e.getOriginalMessage(), e);
		}
	}

	/** Reads the given JSON text into an object of the given type. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		try {
			// The JSON text "null" yields null here without an error.
			return OBJECT_MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new JsonSerializationException(
					"Cannot read JSON as " + type.getSimpleName() + ": " + e.getOriginalMessage(), e);
		}
	}

	/**
	 * Like {@link #deserializeFromJson(String, Class)}, but also fails if the result or any of its fields that are
	 * not marked as nullable is {@code null} (see {@link NullableFieldValidator}), e.g. because the JSON lacks a
	 * property.
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type)
			throws JsonSerializationException {
		// This also catches a null result, e.g. from the JSON text "null".
		T result = deserializeFromJson(json, type);
		try {
			NullableFieldValidator.ensureAllFieldsNonNull(result);
		} catch (ConQATException e) {
			// ConQATException has no original message, so the full message is used.
			throw new JsonSerializationException(
					"Cannot read JSON as " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
		return result;
	}
}
