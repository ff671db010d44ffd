/*
 * Builds a per-request entity tag from pluggable contributor fragments and uses it to answer
 * conditional requests before the resource method runs. The constructor instantiates the
 * contributor classes named by the Cache annotation once. Each request then hashes their
 * fragments, asks the injected Request to evaluate preconditions, and aborts with cache-control
 * and ETag headers when a short response is due.
 */
package com.melnevo.service.framework.impl.cache;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs {@link jakarta.ws.rs.core.Request#evaluatePreconditions(EntityTag)} early during processing of the request
 * to be able to return only a minimal response.
 */
public class ETagRevalidationFilter implements ContainerRequestFilter {

	/**
	 * Built once per filter and reused for every request; its order follows the annotation's
	 * array, which fixes the concatenation order of fragments and therefore the hash.
	 */
	private final ArrayList<IETagContributor> contributors;
	private final Cache cacheAnnotation;

	@Context
	private Request request;

	@Context
	private IMelnevoServiceInfo serviceInfo;

	public ETagRevalidationFilter(Cache cacheAnnotation) {
		this.cacheAnnotation = cacheAnnotation;
		// A contributor class without an accessible no-argument constructor fails here, at
		// construction, rather than on a request.
		this.contributors = initContributors(this.cacheAnnotation);
	}

	@Override
	public void filter(ContainerRequestContext request) {
		EntityTag etag = generateETag(request, serviceInfo, contributors);
		// A null builder means the preconditions hold and processing continues; a non-null one
		// carries the status for the short response.
		Response.ResponseBuilder builder = this.request.evaluatePreconditions(etag);
		if (builder != null) {
			request.setProperty("DO NOT CACHE AND ENCODE RESPONSE", true);
			CacheControl cc = CacheControlUtils.initCacheControl(cacheAnnotation);
			request.abortWith(builder.cacheControl(cc).header(HttpHeaders.ETAG, etag).build());
		}
		// Stored even when the request was aborted, so later stages can read the computed tag.
		request.setProperty("etag", etag);
	}

	private static EntityTag generateETag(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo,
			List<IETagContributor> contributors) {
		StringBuilder etagBuilder = new StringBuilder();
		for (IETagContributor contributor : contributors) {
			try {
				etagBuilder.append(contributor.generateETagFragment(requestContext, serviceInfo));
			} catch (Exception e) {
				// Any exception from any contributor turns the whole request into a server error.
				throw new InternalServerErrorException(
						"Failed to generate ETag fragment with " + contributor.getClass().getSimpleName(), e);
			}
		}
		// Adding the current version changes the tag across versions even when every fragment is
		// identical.
		etagBuilder.append(EMelnevoVersion.CURRENT_VERSION.toString());
		// The 64-bit hash is rendered in hexadecimal, e.g. a hash of 255 yields the tag "ff".
		return new EntityTag(Long.toHexString(XXHashUtils.xxhash64(etagBuilder.toString())));
	}

	private static ArrayList<IETagContributor> initContributors(Cache cache) {
		Class<? extends IETagContributor>[] eTagContributors = cache.eTagContributors();
		ArrayList<IETagContributor> contributors = new ArrayList<>();
		for (Class<? extends IETagContributor> eTagContributor : eTagContributors) {
			try {
				contributors.add(eTagContributor.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new InternalServerErrorException(
						eTagContributor.getName() + " must have a public no argument constructor.", e);
			}
		}
		return contributors;
	}

}
