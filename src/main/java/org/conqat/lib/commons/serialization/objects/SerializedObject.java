package org.conqat.lib.commons.serialization.objects;

import java.util.Map;

import org.conqat.lib.commons.serialization.classes.SerializedClass;
import org.jspecify.annotations.Nullable;

/**
 * An object in a Java serialization stream. Field values of primitive fields are boxed; values of object fields are
 * the handles of the referenced entities in the {@link org.conqat.lib.commons.serialization.SerializedEntityPool}
 * ({@link Integer}), with 0 for {@code null}.
 */
public class SerializedObject {

	/** The class of the object. */
	private final SerializedClass serializedClass;

	/** The field values by field name; a field of a subclass hides a field of the same name in a super class. */
	private final Map<String, @Nullable Object> fieldValues;

	/** Constructor. */
	public SerializedObject(SerializedClass serializedClass, Map<String, @Nullable Object> fieldValues) {
		this.serializedClass = serializedClass;
		// The map is kept as passed, not copied, so later changes by the caller show in
		// getFieldValue.
		this.fieldValues = fieldValues;
	}

	/** Returns the class of the object. */
	public SerializedClass getSerializedClass() {
		return serializedClass;
	}

	/** Returns the value of the field with the given name, or {@code null} if the stream has no such field. */
	public @Nullable Object getFieldValue(String fieldName) {
		// The parser stores 0 for a null object field, so for its objects null only means that no
		// such field exists.
		return fieldValues.get(fieldName);
	}
}
