/*
 * Empties a store in two passes: a scan over the empty prefix gathers every key, then each
 * gathered key is removed.
 */
package org.conqat.engine.persistence.store.util;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for working with stores. */
public final class StorageUtils {

	private StorageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Removes all entries of the store. */
	public static void clearStore(IStore store) throws StorageException {
		// Keys are collected first so that no entry is removed while the scan is still running.
		List<byte[]> keys = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> keys.add(key));
		for (byte[] key : keys) {
			store.remove(key);
		}
	}
}
