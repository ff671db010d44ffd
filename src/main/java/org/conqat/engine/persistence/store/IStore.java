package org.conqat.engine.persistence.store;

/** A key-value store with byte[] keys and values; keys are ordered as unsigned bytes. */
public interface IStore {

	/** Returns the value stored for the key or {@code null} if there is none. */
	byte[] get(byte[] key) throws StorageException;

	/** Stores the value for the key, replacing any former value. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Removes the value for the key, if present. */
	void remove(byte[] key) throws StorageException;

	/** Calls the callback for every entry whose key starts with the prefix, in key order. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;
}
