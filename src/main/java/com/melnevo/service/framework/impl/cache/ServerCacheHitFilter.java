package com.melnevo.service.framework.impl.cache;

import com.melnevo.core.user.User;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.impl.authentication.AuthenticationFilter;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

/**
 * Answers requests from the server's memory cache (see {@link ServerCacheInterceptor}). Runs after authentication
 * and authorization, and the cache key contains the user, so nobody gets answers they could not get otherwise.
 * Answers are kept as long as the {@link Cache#maxAge()} of the method allows clients to keep them.
 */
@Priority(Priorities.USER)
public class ServerCacheHitFilter implements ContainerRequestFilter, ContainerResponseFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		Cache cache = ServiceAnnotationUtils.getMethodOrClassAnnotation(Cache.class, resourceInfo.getResourceMethod());
		// Methods without Cache, or with a max-age of zero or less, are never cached on the
		// server.
		if (cache == null || cache.maxAge() <= 0) {
			return;
		}
		String key = createKey(requestContext);
		Response cachedResponse = ServerCacheInterceptor.getCachedResponse(key);
		if (cachedResponse != null) {
			ServerCacheInterceptor.markAsCachedResponse(requestContext);
			// abortWith skips the resource method; the marker keeps the interceptor from storing
			// or encoding the cached bytes again.
			requestContext.abortWith(cachedResponse);
			return;
		}
		// On a miss, storing is only requested; the answer is cached later, when it is written.
		ServerCacheInterceptor.requestStoring(requestContext, key, cache.maxAge());
	}

	/** Only successful answers are stored. */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		// Any status other than 200, including 204 or 304, withdraws the store request made in the
		// request filter.
		if (responseContext.getStatus() != Response.Status.OK.getStatusCode()) {
			ServerCacheInterceptor.cancelStoring(requestContext);
		}
	}

	/** The answer depends on the user, the resource and the accepted media types and encodings. */
	private static String createKey(ContainerRequestContext requestContext) {
		User user = AuthenticationFilter.getUser(requestContext);
		// The full request URI, query included, is part of the key; anonymous requests share the
		// empty user part.
		return (user == null ? "" : user.getUsername()) + "|" + requestContext.getUriInfo().getRequestUri() + "|"
				+ requestContext.getHeaderString(HttpHeaders.ACCEPT) + "|"
				+ requestContext.getHeaderString(HttpHeaders.ACCEPT_ENCODING);
	}
}
