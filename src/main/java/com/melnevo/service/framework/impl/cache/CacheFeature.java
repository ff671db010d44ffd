package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

import org.glassfish.hk2.api.ServiceLocator;

/**
 * A {@link DynamicFeature} that adds the appropriate {@link CacheControl} headers to responses from resource methods,
 * i.e. based on the presence and configuration of the {@link Cache} annotation. If the cache annotation has no ETag
 * contributors specified, the general purpose server cache filter and interceptor are used. Otherwise only the
 * operations contributing to the ETag are performed.
 */
@Provider
public class CacheFeature implements DynamicFeature {

	@Context
	private ServiceLocator scopedLocator;

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Method method = resourceInfo.getResourceMethod();
		Cache cache = ServiceAnnotationUtils.getMethodOrClassAnnotation(Cache.class, method);
		// Every resource that is not cached still gets an explicit no-cache header, so clients do
		// not apply their own heuristic caching.
		if (!shouldCacheResource(method, cache)) {
			// Send appropriate no-cache headers.
			CacheControl cacheControl = CacheControlUtils.initNoCacheControl();
			injectAndRegister(context, new CacheControlFilter(cacheControl));
			return;
		}

		CacheControl cacheControl = CacheControlUtils.initCacheControl(cache);
		injectAndRegister(context, new CacheControlFilter(cacheControl));
		// With no ETag contributors the response body is held in memory; with contributors only
		// the ETag is computed and the body is never stored.
		if (cache.eTagContributors().length == 0) {
			// Use memory cache.
			injectAndRegister(context, new ServerCacheHitFilter());
			injectAndRegister(context, new ServerCacheInterceptor());
		} else {
			injectAndRegister(context, new ETagRevalidationFilter(cache));
		}
	}

	private void injectAndRegister(FeatureContext context, Object component) {
		// Components are created here by hand, so their @Context fields must be injected from the
		// scoped locator before registration.
		scopedLocator.inject(component);
		context.register(component);
	}

	/**
	 * @return true if the resource should be cached, i.e. cache is configured, is GET
	 *         request and not explicitly disabled.
	 */
	private static boolean shouldCacheResource(Method method, Cache cache) {
		// The configuration is checked first, so a disabled cache sends no-cache headers even for
		// annotated GET methods.
		return !CacheConfiguration.getInstance().isServiceCacheDisabled() && method.isAnnotationPresent(GET.class)
				&& cache != null;
	}

}
