package com.melnevo.service.framework.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;

/** Utils for creating versioned media types. */
public class VersionedMediaTypeUtils {

	/**
	 * Includes String, so string bodies and return values get the plain-text defaults along with
	 * boxed and unboxed primitives.
	 */
	public static final Set<Class<?>> PRIMITIVE_TYPES = new HashSet<>(Arrays.asList(boolean.class, char.class,
			byte.class, short.class,
			int.class, long.class, float.class, double.class, Boolean.class, Character.class,
			Byte.class,
			Short.class, Integer.class, Long.class, Float.class, Double.class, String.class));

	/**
	 * Default consumed type for complex POJOs
	 */
	public static final List<MediaType> DEFAULT_CONSUMED_MEDIA_TYPES = Collections
			.singletonList(MediaType.APPLICATION_JSON_TYPE);

	/**
	 * Default consumed type for primitive types and enums.
	 */
	public static final List<MediaType> DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES = Arrays
			.asList(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);

	private static final List<MediaType> DEFAULT_PRODUCED_MEDIA_TYPES = Collections
			.singletonList(MediaType.APPLICATION_JSON_TYPE);

	private static final List<MediaType> DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES = Arrays
			.asList(MediaType.TEXT_PLAIN_TYPE, MediaType.APPLICATION_JSON_TYPE);

	/**
	 * Matches the exact subtype or a structured-suffix form, so "json" matches both "json" and
	 * "vnd.x+json".
	 */
	public static boolean isApplicableForSubtype(MediaType mediaType, String subtype) {
		return mediaType.getSubtype().equals(subtype) || mediaType.getSubtype().endsWith("+" + subtype);
	}

	public static Set<MediaType> convertToVersionedMediaTypes(
			Collection<MediaType> mediaTypes,
			EMelnevoVersion version) {
		// Insertion order keeps the preference order of the input list, and duplicates collapse to
		// one entry.
		Set<MediaType> versionedMediaTypes = new LinkedHashSet<>();
		for (MediaType consumedType : mediaTypes) {
			versionedMediaTypes.add(convertToVersionedMediaType(consumedType, version));
		}
		return versionedMediaTypes;
	}

	/**
	 * Create a versioned media type of a given non-versioned media type. Wildcard media types are returned unchanged.
	 *
	 * @param mediaType The media type where to add the version. May not already contain a version in the subtype.
	 */
	private static MediaType convertToVersionedMediaType(
			MediaType mediaType,
			EMelnevoVersion version) {
		// A versioned subtype cannot be built from "*", so wildcards pass through unchanged.
		if (mediaType.isWildcardType() || mediaType.isWildcardSubtype()) {
			return mediaType;
		}
		Map<String, String> parameters = new HashMap<>();
		// Lower quality factor than regular media types, so that non-versioned media types are preferred.
		parameters.put("q", "0.1");
		parameters.put("qs", "0.1");
		// Added after q and qs, so a q or qs already on the input media type overrides the lowered
		// 0.1 values.
		parameters.putAll(mediaType.getParameters());
		// Example: version v and subtype "json" give "vnd.melnevo.v" + v + "+json", which
		// isApplicableForSubtype still matches for "json" through the "+json" suffix.
		String subtype = "vnd.melnevo.v" + version + "+" + mediaType.getSubtype();
		return new MediaType(mediaType.getType(), subtype, parameters);
	}

	/**
	 * Create a non-versioned media type from the given versioned media type, if versioned. Otherwise it will return the given media type unchanged.
	 */
	public static MediaType convertToNonVersionedMediaType(MediaType mediaType) {
		if (mediaType.getSubtype().startsWith("vnd.melnevo.v")) {
			// Keeps only the text after the last "+", so "vnd.melnevo.vX+json" becomes "json".
			// Parameters, including the added q and qs, are dropped.
			String subtype = StringUtils.getLastPart(mediaType.getSubtype(), "+");
			return new MediaType(mediaType.getType(), subtype);
		}
		return mediaType;
	}

	/**
	 * Returns the type of the first parameter annotated with the Swagger RequestBody annotation,
	 * or null when no parameter has it.
	 */
	private static Class<?> methodRequestBodyType(Method definitionMethod) {
		Annotation[][] parameterAnnotations = definitionMethod.getParameterAnnotations();
		for (int i = 0; i < parameterAnnotations.length; i++) {
			for (Annotation annotation : parameterAnnotations[i]) {
				if (annotation instanceof RequestBody) {
					return definitionMethod.getParameterTypes()[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns default produced media types for the given method. Returns an empty list for deprecated public API
	 * methods. Otherwise the default produced types are inferred from the return type.
	 */
	public static List<MediaType> getDefaultProducedMediaTypes(Method method) {
		// isAssignableFrom is true for Response itself and for its supertypes such as Object, so
		// only loosely typed legacy methods take this branch.
		if (LegacyApiUtils.isLegacyApi(method) && method.getReturnType().isAssignableFrom(Response.class)) {
			// Legacy API methods with unspecified return type (method.getReturnType().isAssignableFrom(Response.class))
			// produce the primitive media types.
			return DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES;
		} else {
			Optional<PublicApi> publicApiAnnotation = ServiceAnnotationUtils.getMethodAnnotation(PublicApi.class,
					method);
			// A deprecated public API method has no default produced types, so callers get an
			// empty list here instead of inferred ones.
			if (!publicApiAnnotation.isEmpty() && ServiceAnnotationUtils.isDeprecated(publicApiAnnotation.get())) {
				return List.of();
			}
			// infer produced type from method definition
			return getInferredProducedTypesFromReturnType(method);
		}
	}

	/** Default consumed types (Content-Type header) for the given method. In contrast to the produced types, there is always a default consumed type. */
	public static List<MediaType> getDefaultConsumedMediaTypes(Method method) {
		Class<?> bodyType = methodRequestBodyType(method);
		if (bodyType == null) {
			// Without a @RequestBody parameter any Content-Type is accepted, so this method never
			// returns an empty list.
			return Collections.singletonList(MediaType.WILDCARD_TYPE);
		}
		if (convertsToPrimitiveType(bodyType)) {
			return DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
		}
		return DEFAULT_CONSUMED_MEDIA_TYPES;
	}

	/**
	 * Return {@link #DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES}, if the method returns a primitive type, or an enum.
	 * Return {@link #DEFAULT_PRODUCED_MEDIA_TYPES}, if the method returns a object.
	 * Return an empty list, if the method returns void.
	 */
	public static List<MediaType> getInferredProducedTypesFromReturnType(Method method) {
		// This check comes before the void check, but void.class is not in PRIMITIVE_TYPES, so
		// void methods still fall through to the empty list.
		if (convertsToPrimitiveType(method.getReturnType())) {
			return DEFAULT_PRODUCED_PRIMITIVE_MEDIA_TYPES;
		}
		if (method.getReturnType() == void.class) {
			return Collections.emptyList();
		}
		return DEFAULT_PRODUCED_MEDIA_TYPES;
	}


	/** Return {@code true}, if type is a primitive, boxed primitive, enum, or string. */
	private static boolean convertsToPrimitiveType(Class<?> bodyType) {
		// Any enum counts as primitive, because enums are written as their constant names, like
		// strings.
		return PRIMITIVE_TYPES.contains(bodyType) || Enum.class.isAssignableFrom(bodyType);
	}

}
