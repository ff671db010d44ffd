package org.conqat.lib.commons.serialization.objects;

import java.util.List;

/**
 * An array in a Java serialization stream. Elements of primitive arrays are boxed; elements of object arrays are
 * entity handles ({@link Integer}), with 0 for {@code null}.
 */
public class SerializedArrayObject {

	/** The elements. */
	private final List<Object> values;

	/** Constructor. */
	public SerializedArrayObject(List<Object> values) {
		// Copied unmodifiably. Elements are never null, since object elements are handles with 0
		// for null.
		this.values = List.copyOf(values);
	}

	/** Returns the length of the array. */
	public int size() {
		return values.size();
	}

	/** Returns the element at the given index. */
	public Object getValue(int index) {
		return values.get(index);
	}
}
