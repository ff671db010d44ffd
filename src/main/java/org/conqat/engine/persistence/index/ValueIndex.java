package org.conqat.engine.persistence.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * An index mapping String keys (stored as UTF-8) to values stored in serialized form. Prefix queries return entries
 * in the byte order of their keys.
 */
public class ValueIndex<T> {

	/** The underlying store. */
	private final IStore store;

	private ValueIndex(IStore store) {
		this.store = store;
	}

	/** Creates an index over the store whose values are Java-serialized. */
	public static <T> ValueIndex<T> forSerializable(IStore store) {
		return new ValueIndex<>(store);
	}

	/** Stores the value under the key; a {@code null} value removes the key. */
	public void setValue(String key, T value) throws StorageException {
		// Null means removal, so null can never be stored, and getValue returning null always
		// means the key is absent.
		if (value == null) {
			removeValue(key);
			return;
		}
		store.put(toBytes(key), serialize(value));
	}

	/** Returns the value stored under the key or {@code null}. */
	public T getValue(String key) throws StorageException {
		return deserialize(store.get(toBytes(key)));
	}

	/** Returns the values for the keys in the same order, {@code null} where a key has no value. */
	public List<T> getValues(List<String> keys) throws StorageException {
		// Does one lookup per key. A key listed twice yields its value twice.
		List<T> values = new ArrayList<>(keys.size());
		for (String key : keys) {
			values.add(getValue(key));
		}
		return values;
	}

	/** Returns all keys in key order. */
	public List<String> getAllKeys() throws StorageException {
		// The empty prefix matches every key.
		return getKeysStartingWith("");
	}

	/** Returns the keys that start with the prefix, in key order. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		// The keys come back in the byte order of their UTF-8 form, which can differ from
		// String.compareTo for characters outside the Basic Multilingual Plane.
		store.scan(toBytes(prefix), (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	/** Returns the entries whose keys start with the prefix, in key order. */
	public PairList<String, T> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<String, byte[]> raw = new PairList<>();
		// All raw bytes are collected first and deserialized afterwards, so one value that fails
		// to deserialize aborts the whole call with no partial result.
		store.scan(toBytes(prefix), (key, value) -> raw.add(new String(key, StandardCharsets.UTF_8), value));
		PairList<String, T> result = new PairList<>(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			result.add(raw.getFirst(i), deserialize(raw.getSecond(i)));
		}
		return result;
	}

	/** Removes the value stored under the key. */
	public void removeValue(String key) throws StorageException {
		store.remove(toBytes(key));
	}

	/** Removes the values stored under the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		for (String key : keys) {
			removeValue(key);
		}
	}

	/** Removes all entries whose keys start with one of the prefixes. */
	public void removeEntriesStartingWith(Collection<String> prefixes) throws StorageException {
		for (String prefix : prefixes) {
			// The keys of a prefix are listed before any are removed. With overlapping prefixes,
			// later prefixes simply find fewer keys.
			removeValues(getKeysStartingWith(prefix));
		}
	}

	private static byte[] toBytes(String key) {
		// Keys are stored as UTF-8, so "ä" takes two bytes.
		return key.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] serialize(Object value) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			// The value is never null here, because setValue handles null before calling this.
			throw new StorageException("Could not serialize value of " + value.getClass().getName(), e);
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private T deserialize(byte[] bytes) throws StorageException {
		// An absent key yields null bytes, which come back as a null value.
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The cast is unchecked, so a stored value of another type only fails later, at the
			// caller's use.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize stored value", e);
		}
	}
}
