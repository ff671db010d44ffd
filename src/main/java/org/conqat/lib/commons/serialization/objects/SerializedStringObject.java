package org.conqat.lib.commons.serialization.objects;

/** A string in a Java serialization stream. */
public class SerializedStringObject {

	/** The string. */
	private final String value;

	/** Constructor. */
	public SerializedStringObject(String value) {
		// Already decoded from the stream's modified UTF-8.
		this.value = value;
	}

	/** Returns the string. */
	public String getValue() {
		return value;
	}
}
