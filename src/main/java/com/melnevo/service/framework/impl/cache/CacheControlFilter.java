/*
 * Adds a fixed Cache-Control value, given at construction and shared by every response this
 * instance filters, to responses that lack the header.
 */
package com.melnevo.service.framework.impl.cache;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.HttpHeaders;

/** Sets the Cache-Control header of responses that do not set one themselves. */
public class CacheControlFilter implements ContainerResponseFilter {

	private final CacheControl cacheControl;

	/** Constructor. */
	public CacheControlFilter(CacheControl cacheControl) {
		this.cacheControl = cacheControl;
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// A Cache-Control header that is already set, for example by the resource method, wins,
		// since putSingle would replace all of its existing values.
		if (!responseContext.getHeaders().containsKey(HttpHeaders.CACHE_CONTROL)) {
			responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, cacheControl);
		}
	}
}
