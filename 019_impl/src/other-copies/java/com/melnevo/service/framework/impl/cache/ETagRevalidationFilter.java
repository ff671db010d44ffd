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
 * Request filter that handles {@link Cache} annotations with ETag contributors. Generates the ETag from the specified
 * ETag contributors and stores it as request property. If the request's preconditions match the ETag, the request is
 * aborted with a response carrying the ETag header.
 */
public class ETagRevalidationFilter implements ContainerRequestFilter {

	private final Cache cacheAnnotation;
	private final ArrayList<IETagContributor> contributors;
	@Context
	private Request request;
	@Context
	private IMelnevoServiceInfo serviceInfo;

	/**
	 * Creates the filter for the specified {@link Cache} Jersey annotation.
	 */
	public ETagRevalidationFilter(Cache cacheAnnotation) {
		this.cacheAnnotation = cacheAnnotation;
		contributors = initContributors(cacheAnnotation);
	}

	@Override
	public void filter(ContainerRequestContext request) {
		EntityTag etag = generateETag(request, serviceInfo, contributors);

		Response.ResponseBuilder builder = this.request.evaluatePreconditions(etag);
		if (builder != null) {
			// This property is what keeps the aborted 304-style response from being stored or
			// gzip-encoded downstream.
			request.setProperty("DO NOT CACHE AND ENCODE RESPONSE", true);
			CacheControl cc = CacheControlUtils.initCacheControl(cacheAnnotation);
			// The ETag and cache headers are repeated on the short-circuit response so the client
			// keeps revalidating against the same tag.
			request.abortWith(builder.cacheControl(cc).header(HttpHeaders.ETAG, etag).build());
		}

		// Also set after an abort; later filters can read the tag from the request either way.
		request.setProperty("etag", etag);
	}

	/**
	 * Generate an {@link EntityTag} hash from the service's version plus all the fragments provided by
	 * {@link IETagContributor}. The service's version is included so that a version change yields a different ETag.
	 */
	private static EntityTag generateETag(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo,
			List<IETagContributor> contributors) {
		StringBuilder etagBuilder = new StringBuilder();
		for (IETagContributor contributor : contributors) {
			try {
				// Fragments are concatenated in annotation order, so reordering contributors
				// changes every ETag.
				etagBuilder.append(contributor.generateETagFragment(requestContext, serviceInfo));
			} catch (Exception e) {
				// Any contributor failure turns the whole request into a 500 instead of serving a
				// response with a partial ETag.
				throw new InternalServerErrorException(
						"Failed to generate ETag fragment with " + contributor.getClass().getSimpleName(), e);
			}
		}

		// Appending the version means an upgrade invalidates all earlier ETags even when the
		// fragments are unchanged.
		etagBuilder.append(EMelnevoVersion.CURRENT_VERSION.toString());

		// The 64-bit hash is written as unpadded hex, so tags have a variable length of up to 16
		// characters.
		return new EntityTag(Long.toHexString(XXHashUtils.xxhash64(etagBuilder.toString())));
	}

	/**
	 * Initialize {@link IETagContributor}'s specified by the {@link Cache} annotation
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<IETagContributor> initContributors(Cache cache) {
		Class<? extends IETagContributor>[] eTagContributors = cache.eTagContributors();

		ArrayList<IETagContributor> contributors = new ArrayList<IETagContributor>();
		for (Class<? extends IETagContributor> eTagContributor : eTagContributors) {
			try {
				// Contributors are created once per resource method when the feature is configured
				// and shared by all its requests, so they must hold no per-request state.
				contributors.add(eTagContributor.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				// An InternalServerErrorException here is raised at configuration time, not during
				// a request.
				throw new InternalServerErrorException(
						eTagContributor.getName() + " must have a public no argument constructor.", e);
			}
		}

		return contributors;
	}
}
