package com.melnevo.core.authenticate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The access keys with which users authenticate (e.g. with HTTP Basic Authentication: user name and access key), by
 * user name. Only a salted SHA-256 hash of each key is stored.
 */
@Index(name = AccessKeyIndex.NAME, valueClasses = String.class)
public class AccessKeyIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "access-keys";

	/** Separates salt and hash in the stored values. */
	private static final String SEPARATOR = ":";

	/** Length of the salt in bytes. */
	private static final int SALT_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The salt and the hash of the key, both Base64-encoded, by user name. */
	private final ValueIndex<String> hashes;

	/** Constructor. */
	public AccessKeyIndex(IStore store) {
		hashes = ValueIndex.forSerializable(store);
	}

	/** Sets the access key of the user, replacing the previous one. */
	public void setAccessKey(String username, String accessKey) throws StorageException {
		// A fresh salt is drawn on every set, so the same key stored twice yields different stored
		// values.
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		Base64.Encoder encoder = Base64.getEncoder();
		// Stored as "salt:hash". The Base64 alphabet has no colon, so the separator stays
		// unambiguous. 16 salt bytes give 24 characters and a 32-byte SHA-256 hash gives 44.
		hashes.setValue(username, encoder.encodeToString(salt) + SEPARATOR + encoder.encodeToString(hash(salt, accessKey)));
	}

	/** Returns whether the access key is the one of the user; {@code false} for users without access key. */
	public boolean isValidAccessKey(String username, String accessKey) throws StorageException {
		String stored = hashes.getValue(username);
		if (stored == null) {
			return false;
		}
		// Limit 2 splits only at the first colon. Index 0 is the salt and index 1 the hash.
		String[] saltAndHash = stored.split(SEPARATOR, 2);
		Base64.Decoder decoder = Base64.getDecoder();
		// MessageDigest.isEqual compares in time that does not depend on where the bytes first
		// differ.
		return MessageDigest.isEqual(decoder.decode(saltAndHash[1]), hash(decoder.decode(saltAndHash[0]), accessKey));
	}

	private static byte[] hash(byte[] salt, String accessKey) {
		try {
			// The salt goes in before the UTF-8 bytes of the key. Writing and checking must use
			// the same order.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(accessKey.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
