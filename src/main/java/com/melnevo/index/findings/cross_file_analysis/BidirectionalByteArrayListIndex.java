package com.melnevo.index.findings.cross_file_analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.conqat.engine.persistence.index.BidirectionalListIndexBase;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.conqat.engine.persistence.store.util.DelegatingPartitionStore;
import org.conqat.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.io.ByteArrayUtils;
import org.conqat.lib.commons.test.ThreadSafe;

/**
 * A general index to bidirectionally map a list of byte arrays to byte arrays. Keys and values of this index are byte
 * arrays.
 */
public class BidirectionalByteArrayListIndex
		extends BidirectionalListIndexBase<InPlaceByteArrayWrapper, InPlaceByteArrayWrapper> {

	/** Creates a new index wrapping the given {@link IStore}. */
	public BidirectionalByteArrayListIndex(IStore store) {
		super(store, InPlaceByteArrayWrapper.BYTE_ARRAY_SERIALIZER, InPlaceByteArrayWrapper.BYTE_ARRAY_SERIALIZER,
				InPlaceByteArrayWrapper.LIST_OF_BYTE_ARRAY_SERIALIZER,
				InPlaceByteArrayWrapper.LIST_OF_BYTE_ARRAY_SERIALIZER);
	}

	/** Configures the store for this index for read queries returning all keys & values. */
	public static void configureStoreForAllEntriesQueries(StoreWithAbbreviationSupport store,
			String bidirectionalIndexName) {
		BidirectionalListIndexBase.configureStoreForAllEntriesQueries(store, bidirectionalIndexName);
	}

	/** Forward lookup based on a prefix of the index keys. */
	@SuppressWarnings("unchecked")
	public PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> getForwardEntriesWithPrefix(
			List<byte[]> indexKeyPrefixes) throws StorageException {
		// Every caller prefix is prepended with the forward-direction storage prefix "f", so only
		// forward entries are scanned and the reverse entries are excluded.
		List<byte[]> enhancedKeyPrefixes = new ArrayList<>(indexKeyPrefixes.size());
		byte[] keyPrefix = DelegatingPartitionStore.buildStoragePathPrefix("f");
		for (int i = 0; i < indexKeyPrefixes.size(); i++) {
			enhancedKeyPrefixes.add(ByteArrayUtils.concat(keyPrefix, indexKeyPrefixes.get(i)));
		}
		PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> result = new PairList<>();
		// The scan may invoke the callback concurrently, so every add to the shared result is
		// synchronized. Exceptions are collected inside the callback and rethrown after the scan
		// finishes.
		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				synchronized (result) {
					// The "f" prefix is stripped so that the keys are plain index keys, like the
					// keys collected in deleteForwardKeysWithPrefixes.
					result.add((InPlaceByteArrayWrapper) InPlaceByteArrayWrapper.BYTE_ARRAY_SERIALIZER
							.deserialize(ByteArrayUtils.removePrefix(keyPrefix, key)),
							(ArrayList<InPlaceByteArrayWrapper>) InPlaceByteArrayWrapper.LIST_OF_BYTE_ARRAY_SERIALIZER
									.deserialize(value));
				}
			}
		};
		store.scan(enhancedKeyPrefixes, callbackWrapper);
		// Rethrows the first StorageException raised inside the callback, which the scan itself
		// would not propagate.
		callbackWrapper.throwCaughtException();
		return result;
	}

	/** Forward delete based on a prefix of the index keys. */
	public Collection<? extends InPlaceByteArrayWrapper> deleteForwardKeysWithPrefixes(
			List<byte[]> indexKeyPrefixes) throws StorageException {
		List<InPlaceByteArrayWrapper> keysToDelete = new ArrayList<>();
		List<byte[]> enhancedKeyPrefixes = new ArrayList<>(indexKeyPrefixes.size());
		byte[] keyPrefix = DelegatingPartitionStore.buildStoragePathPrefix("f");
		for (byte[] indexKeyPrefix : indexKeyPrefixes) {
			enhancedKeyPrefixes.add(ByteArrayUtils.concat(keyPrefix, indexKeyPrefix));
		}
		// The lock object for the callback below; the collected keys go into keysToDelete.
		PairList<InPlaceByteArrayWrapper, ArrayList<InPlaceByteArrayWrapper>> result = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				synchronized (result) {
					// The "f" prefix is stripped so that the keys are plain index keys, which is
					// the form updateValues expects.
					keysToDelete.add((InPlaceByteArrayWrapper) InPlaceByteArrayWrapper.BYTE_ARRAY_SERIALIZER
							.deserialize(ByteArrayUtils.removePrefix(keyPrefix, key)));
				}
			}
		};
		store.scan(enhancedKeyPrefixes, callbackWrapper);
		callbackWrapper.throwCaughtException();
		// An empty value map with these keys deletes the forward entries, and through the base
		// class their reverse mappings as well. The returned collection comes from updateValues.
		return super.updateValues(Map.of(), keysToDelete);
	}
}
