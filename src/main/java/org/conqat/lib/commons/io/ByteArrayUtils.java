package org.conqat.lib.commons.io;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for byte arrays. */
public class ByteArrayUtils {

	private ByteArrayUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a new array holding the given arrays one after another. */
	public static byte[] concat(byte[]... arrays) {
		// With no arrays, the result is empty.
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int position = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, position, array.length);
			position += array.length;
		}
		return result;
	}

	/**
	 * Returns the part of {@code data} after {@code prefix}.
	 *
	 * @throws IllegalArgumentException
	 *             if {@code data} does not start with {@code prefix}.
	 */
	public static byte[] removePrefix(byte[] prefix, byte[] data) {
		// The length check comes first, since the range comparison would throw for data shorter
		// than prefix; an empty prefix yields a copy of data.
		if (data.length < prefix.length || !Arrays.equals(prefix, 0, prefix.length, data, 0, prefix.length)) {
			throw new IllegalArgumentException("The data does not start with the prefix.");
		}
		return Arrays.copyOfRange(data, prefix.length, data.length);
	}

	/** Returns the four bytes of the given value, most significant first. */
	public static byte[] intToByteArray(int value) {
		// ByteBuffer is big-endian by default, so 258 becomes {0, 0, 1, 2}.
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}
}
