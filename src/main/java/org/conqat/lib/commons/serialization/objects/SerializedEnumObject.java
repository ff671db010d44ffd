package org.conqat.lib.commons.serialization.objects;

import org.conqat.lib.commons.serialization.classes.SerializedClass;

/** An enum constant in a Java serialization stream. */
public class SerializedEnumObject {

	/** The enum class. */
	private final SerializedClass serializedClass;

	/** The name of the constant. */
	private final String constantName;

	/** Constructor. */
	public SerializedEnumObject(SerializedClass serializedClass, String constantName) {
		this.serializedClass = serializedClass;
		this.constantName = constantName;
	}

	/** Returns the enum class. */
	public SerializedClass getSerializedClass() {
		return serializedClass;
	}

	/** Returns the name of the constant. */
	public String getConstantName() {
		return constantName;
	}
}
