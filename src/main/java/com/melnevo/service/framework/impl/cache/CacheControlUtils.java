package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.cache.Cache;

import jakarta.ws.rs.core.CacheControl;

/**
 * Helpers to create CacheControl headers.
 */
class CacheControlUtils {

	/**
	 * @return a {@link CacheControl} object set to behave as specified by the @Cache
	 *         annotation.
	 */
	static CacheControl initCacheControl(Cache cache) {
		CacheControl cacheControl = new CacheControl();
		if (cache.isPrivate()) {
			cacheControl.setPrivate(true);
		}
		// A negative maxAge means none is set, so the header then carries no max-age directive.
		if (cache.maxAge() > -1) {
			cacheControl.setMaxAge(cache.maxAge());
		}
		// These three flags are copied as they are, even when false, so the annotation fully
		// decides them.
		cacheControl.setMustRevalidate(cache.mustRevalidate());
		cacheControl.setNoStore(cache.noStore());
		cacheControl.setNoTransform(cache.noTransform());
		return cacheControl;
	}

	/** Generate a CacheControl configuration for resources that should not be cached. */
	static CacheControl initNoCacheControl() {
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoCache(true);
		return cacheControl;
	}

}
