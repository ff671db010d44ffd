package org.conqat.engine.persistence.cache;

/**
 * How a storage system opened for a request caches store reads. Stores are kept in memory, so reads are served
 * directly and the configuration only records what the request asked for.
 *
 * @param cacheReads whether store reads may be cached
 * @param cacheIndexes whether opened indexes may be reused
 * @param maximumStoreCacheSize the maximal number of cached entries per store
 */
public record StorageCacheConfiguration(boolean cacheReads, boolean cacheIndexes, long maximumStoreCacheSize) {

	/** No caching at all. */
	public static final StorageCacheConfiguration NO_CACHING = new StorageCacheConfiguration(false, false, 0);
}
