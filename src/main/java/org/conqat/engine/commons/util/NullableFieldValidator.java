package org.conqat.engine.commons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Checks that deserialized objects are complete: every field that is not annotated as nullable (with any annotation
 * named {@code Nullable}, on the field or its type) must be non-null. The check descends into the fields of the
 * program's own classes and into the elements of arrays, collections and map values; static, transient and
 * primitive fields are ignored.
 */
public final class NullableFieldValidator {

	/** Package prefixes of the program's own classes, whose fields are checked. */
	private static final Set<String> CHECKED_PACKAGE_PREFIXES = Set.of("com.melnevo.", "eu.galriro.", "org.conqat.");

	private NullableFieldValidator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Fails if the object is {@code null} or if one of its non-nullable fields (transitively) is {@code null}. */
	public static void ensureAllFieldsNonNull(@Nullable Object object) throws ConQATException {
		if (object == null) {
			throw new ConQATException("The required value is missing.");
		}
		// Identity, not equals, so that distinct but equal objects are each checked, while shared
		// or cyclic references are visited once and recursion ends.
		check(object, "", Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private static void check(@Nullable Object value, String path, Set<Object> visited) throws ConQATException {
		// Null array and collection elements and null map values are accepted; only fields are
		// required.
		if (value == null || !visited.add(value)) {
			return;
		}
		// Primitive arrays hold no references to check.
		if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				check(Array.get(value, i), path + "[" + i + "]", visited);
			}
		} else if (value instanceof Collection<?> collection) {
			int index = 0;
			for (Object element : collection) {
				check(element, path + "[" + index++ + "]", visited);
			}
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys are not checked; they only label the path, e.g. "map[key]".
				check(entry.getValue(), path + "[" + entry.getKey() + "]", visited);
			}
		} else if (isCheckedClass(value.getClass())) {
			checkFields(value, path, visited);
		}
	}

	private static void checkFields(Object object, String path, Set<Object> visited) throws ConQATException {
		// Stops at the first superclass outside the checked packages, so fields inherited from
		// library base classes are skipped.
		for (Class<?> type = object.getClass(); type != null && isCheckedClass(type); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (isIgnored(field)) {
					continue;
				}
				// For example, "location.uniformPath" or "items[2].name".
				String fieldPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
				Object fieldValue = readField(object, field);
				// The first missing field aborts the check, so later missing fields go unreported.
				if (fieldValue == null && !isNullable(field)) {
					throw new ConQATException("The required field '" + fieldPath + "' is missing (null).");
				}
				check(fieldValue, fieldPath, visited);
			}
		}
	}

	private static boolean isCheckedClass(Class<?> type) {
		return !type.isEnum() && CHECKED_PACKAGE_PREFIXES.stream().anyMatch(type.getName()::startsWith);
	}

	private static boolean isIgnored(Field field) {
		int modifiers = field.getModifiers();
		// Synthetic fields, such as an inner class's reference to its outer instance, are skipped.
		// Primitive fields cannot be null.
		return Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
				|| field.getType().isPrimitive();
	}

	private static boolean isNullable(Field field) {
		// Matched by simple name, so a Nullable annotation from any library counts, whether
		// declaration or type-use.
		return Stream.concat(Stream.of(field.getAnnotations()), Stream.of(field.getAnnotatedType().getAnnotations()))
				.map(Annotation::annotationType).anyMatch(type -> type.getSimpleName().equals("Nullable"));
	}

	private static @Nullable Object readField(Object object, Field field) throws ConQATException {
		try {
			// setAccessible can throw an unchecked exception for classes in closed modules, which
			// is why RuntimeException is caught as well.
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new ConQATException("Cannot read field '" + field.getName() + "' of " + object.getClass(), e);
		}
	}
}
