package org.conqat.lib.commons.serialization.objects;

/** An enum constant in a Java serialization stream. */
public class SerializedEnumObject {
}
