package org.conqat.engine.persistence.store.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Abbreviates strings to short keys (base 36 of the first eight bytes of their SHA-256 hash) and expands them again
 * through a store that maps each abbreviation it handed out to its string.
 */
public class StorageStringAbbreviator {

	/** The store of the abbreviations. */
	private final IStore store;

	/** Constructor. */
	public StorageStringAbbreviator(IStore store) {
		this.store = store;
	}

	/** Returns the abbreviation of the string, which always is the same for the same string. */
	public static String abbreviationOf(String string) {
		byte[] hash = DigestUtils.sha256(string);
		// Signum 1 reads the eight bytes as an unsigned 64-bit number, so the result never has a
		// minus sign. At most 13 base-36 digits are needed, because 36^13 > 2^64. Leading zero
		// bytes give shorter results.
		return new BigInteger(1, Arrays.copyOf(hash, 8)).toString(36);
	}

	/** Returns the abbreviation of the string and records it in the store. */
	public String abbreviate(String string) throws StorageException {
		String abbreviation = abbreviationOf(string);
		byte[] key = abbreviation.getBytes(StandardCharsets.UTF_8);
		// Only an absent key is written. If two strings share an abbreviation, the one recorded
		// first stays, and expand returns it for both.
		if (store.get(key) == null) {
			store.put(key, string.getBytes(StandardCharsets.UTF_8));
		}
		return abbreviation;
	}

	/** Returns the string of the abbreviation, or the abbreviation itself if the store does not know it. */
	public String expand(String abbreviation) throws StorageException {
		byte[] string = store.get(abbreviation.getBytes(StandardCharsets.UTF_8));
		// An unknown abbreviation comes back unchanged, so callers cannot tell it from a known one
		// by the result alone.
		return string == null ? abbreviation : new String(string, StandardCharsets.UTF_8);
	}
}
