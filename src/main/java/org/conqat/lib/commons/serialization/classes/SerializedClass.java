package org.conqat.lib.commons.serialization.classes;

import java.io.ObjectStreamConstants;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The description of a class in a Java serialization stream: its name, flags, serialized fields and super class. */
public class SerializedClass {

	/** The fully qualified class name. */
	private final String name;

	/** The {@code SC_*} flags of {@link ObjectStreamConstants}. */
	private final byte flags;

	/** The serialized fields, in stream order. */
	private final List<Field> fields;

	/** The description of the serializable super class, if any. */
	private final @Nullable SerializedClass superClass;

	/** Constructor. */
	public SerializedClass(String name, byte flags, List<Field> fields, @Nullable SerializedClass superClass) {
		this.name = name;
		this.flags = flags;
		// Copied into an unmodifiable list, so later changes to the argument do not show and
		// getFields cannot be changed.
		this.fields = List.copyOf(fields);
		this.superClass = superClass;
	}

	/** Returns the fully qualified class name. */
	public String getName() {
		return name;
	}

	/** Returns whether the given {@code SC_*} flag of {@link ObjectStreamConstants} is set. */
	public boolean hasFlag(int flag) {
		// The byte is widened with sign extension, but the SC_* flags use only low bits, so the
		// mask is unaffected.
		return (flags & flag) != 0;
	}

	/** Returns the serialized fields, in stream order. */
	public List<Field> getFields() {
		return fields;
	}

	/** Returns the description of the serializable super class, if any. */
	public @Nullable SerializedClass getSuperClass() {
		return superClass;
	}

	@Override
	public String toString() {
		// Proxy descriptions are named proxy followed by their interface list.
		return name;
	}

	/**
	 * A serialized field.
	 *
	 * @param typeCode
	 *            the type code of the stream format, e.g. {@code I} for int, {@code L} for objects, {@code [} for
	 *            arrays.
	 * @param name
	 *            the field name.
	 * @param typeName
	 *            the JVM type signature for object and array fields, otherwise {@code null}.
	 */
	public record Field(char typeCode, String name, @Nullable String typeName) {
	}
}
