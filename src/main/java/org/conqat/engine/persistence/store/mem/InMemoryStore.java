package org.conqat.engine.persistence.store.mem;

import java.util.Arrays;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;

import org.conqat.engine.persistence.store.IKeyValueCallback;
import org.conqat.engine.persistence.store.IStore;

/** A thread-safe store that keeps all entries in memory, sorted by unsigned key bytes. */
public class InMemoryStore implements IStore {

	/** The entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(Arrays::compareUnsigned);

	@Override
	public byte[] get(byte[] key) {
		return entries.get(key);
	}

	@Override
	public void put(byte[] key, byte[] value) {
		// The key is cloned because the map orders entries by key content. If the caller changed
		// its array later, the entry would sit in the wrong sorted position.
		entries.put(key.clone(), value);
	}

	@Override
	public void remove(byte[] key) {
		entries.remove(key);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) {
		// Keys with the prefix sort at or after the prefix itself and form one run. So the scan
		// starts there and stops at the first key without it. An empty prefix visits all keys.
		for (Entry<byte[], byte[]> entry : entries.tailMap(prefix, true).entrySet()) {
			if (!startsWith(entry.getKey(), prefix)) {
				break;
			}
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	/** Returns whether the key starts with the prefix. */
	public static boolean startsWith(byte[] key, byte[] prefix) {
		// The length check must come first, because the ranged Arrays.equals throws if the prefix
		// is longer than the key.
		return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
	}
}
