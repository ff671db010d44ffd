package org.conqat.engine.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the {@link CacheProvider}s of a storage layer by scope name (e.g. {@code "__global__"}). */
public class StorageCacheProvider {

	/** The providers by scope. */
	private final Map<String, CacheProvider<?>> providers = new ConcurrentHashMap<>();

	/** Returns the cache provider of the scope. */
	@SuppressWarnings("unchecked")
	public <C> CacheProvider<C> getCacheProvider(String scope) {
		// The cast is unchecked: asking for the same scope with different cache types returns the
		// same provider.
		return (CacheProvider<C>) providers.computeIfAbsent(scope, key -> new CacheProvider<>());
	}
}
