package org.conqat.engine.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches of one scope (e.g. {@code "__global__"}): one instance per cache class, created with its public no-arg
 * constructor on first access.
 *
 * @param <C> the common type of the caches requested
 */
public class CacheProvider<C> {

	/** The caches by class. */
	private final Map<Class<?>, SynchronizedCacheAccess<?>> caches = new ConcurrentHashMap<>();

	/** Returns the access to the cache of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends C> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
		// computeIfAbsent creates one instance per class, even when threads first ask at once. The
		// cast holds because each entry is keyed by the class of its cache.
		return (SynchronizedCacheAccess<T>) caches.computeIfAbsent(cacheClass,
				key -> new SynchronizedCacheAccess<>(instantiate(cacheClass)));
	}

	private static <T> T instantiate(Class<T> cacheClass) {
		try {
			// On failure nothing is stored in the map, so the next request tries to instantiate
			// again.
			return cacheClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cache class " + cacheClass.getName() + " needs a public no-arg constructor",
					e);
		}
	}
}
