/*
 * Hashes a string's UTF-8 bytes in one pass: input of 32 bytes or more is mixed in 32-byte stripes
 * over four accumulators that are then folded together, the byte length is added, the rest is
 * consumed in 8-, 4- and 1-byte steps, and a final shift-and-multiply sequence spreads the bits.
 */
package com.melnevo.core.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** The XXH64 hash function (a fast, non-cryptographic 64-bit hash), with seed 0. */
public final class XXHashUtils {

	private static final long PRIME1 = 0x9E3779B185EBCA87L;
	private static final long PRIME2 = 0xC2B2AE3D27D4EB4FL;
	private static final long PRIME3 = 0x165667B19E3779F9L;
	private static final long PRIME4 = 0x85EBCA77C2B2AE63L;
	private static final long PRIME5 = 0x27D4EB2F165667C5L;

	private XXHashUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the XXH64 hash of the UTF-8 bytes of the text. */
	public static long xxhash64(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// Little-endian order makes getLong and getInt read bytes as XXH64 defines, whatever the
		// platform's order.
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int length = bytes.length;
		long hash;
		if (length >= 32) {
			long v1 = PRIME1 + PRIME2;
			long v2 = PRIME2;
			long v3 = 0;
			long v4 = -PRIME1;
			// Only whole stripes are read here; for 40 bytes, one stripe leaves 8 bytes for the
			// 8-byte loop.
			while (buffer.remaining() >= 32) {
				v1 = round(v1, buffer.getLong());
				v2 = round(v2, buffer.getLong());
				v3 = round(v3, buffer.getLong());
				v4 = round(v4, buffer.getLong());
			}
			hash = Long.rotateLeft(v1, 1) + Long.rotateLeft(v2, 7) + Long.rotateLeft(v3, 12) + Long.rotateLeft(v4, 18);
			hash = mergeRound(hash, v1);
			hash = mergeRound(hash, v2);
			hash = mergeRound(hash, v3);
			hash = mergeRound(hash, v4);
		} else {
			hash = PRIME5;
		}
		// Empty input skips every loop and still gets this step and the final mixing.
		hash += length;
		while (buffer.remaining() >= 8) {
			hash ^= round(0, buffer.getLong());
			hash = Long.rotateLeft(hash, 27) * PRIME1 + PRIME4;
		}
		if (buffer.remaining() >= 4) {
			hash ^= (buffer.getInt() & 0xFFFFFFFFL) * PRIME1;
			hash = Long.rotateLeft(hash, 23) * PRIME2 + PRIME3;
		}
		while (buffer.hasRemaining()) {
			hash ^= (buffer.get() & 0xFFL) * PRIME5;
			hash = Long.rotateLeft(hash, 11) * PRIME1;
		}
		hash ^= hash >>> 33;
		hash *= PRIME2;
		hash ^= hash >>> 29;
		hash *= PRIME3;
		hash ^= hash >>> 32;
		return hash;
	}

	private static long round(long accumulator, long input) {
		// Overflowing additions and multiplications wrap modulo 2^64, which the hash relies on.
		return Long.rotateLeft(accumulator + input * PRIME2, 31) * PRIME1;
	}

	private static long mergeRound(long hash, long value) {
		return (hash ^ round(0, value)) * PRIME1 + PRIME4;
	}
}
