package com.melnevo.service.framework.impl.versioning;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.versioning.VersionedMediaTypeUtils;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Maps a versioned URI of the form {@code .../api/v1.2.3/...} to the corresponding non-versioned URI and replaces the
 * client's Accept header with media types that carry the requested version as media type parameter. Wildcard media
 * types in the Accept header are resolved to all matching media types produced by versioned service methods.
 * <p>
 * Example:
 * <pre>
 * 		GET /api/v6.0.0/projects HTTP/1.1
 * 		Accept: application/json
 *
 * 		=>
 *
 * 		GET /api/projects HTTP/1.1
 * 		Accept: application/json;version=6.0.0
 * </pre>
 * <p>
 * With this transformation (executed before all resources are matched), versioned URIs are treated the same way as
 * non-versioned URIs for the whole remaining request processing. Non-versioned URIs are left untouched.
 * <p>
 * The added versioned media types are then handled in {@link VersionRoutingHandler} to pick the correct method and as
 * part of content type negotiation.
 * <p>
 * In the response filter, we check if the {@link MediaType} of the response was a versioned type that was not part of
 * the original Accept header and convert the response to its non-versioned counterpart.
 */
@PreMatching
@Provider
public class VersionUriSupport implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * Matches e.g. "api/v6.0.0/", "api/v6_1/" or "api/v7.2.x/"; the patch part is optional and may
	 * be x.
	 */
	private static final Pattern VERSIONED_URI = Pattern.compile("api/v([0-9]+)[._]([0-9]+)(?:[._]([0-9]+|[Xx]))?/");
	/**
	 * The request context property in which we put the original accepted Media Types from the Accept header.
	 */
	private static final String ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY = "original_accept_header";

	@Override
	public void filter(ContainerRequestContext requestContext) {
		UriInfo uriInfo = requestContext.getUriInfo();
		String eventuallyVersionedPath = uriInfo.getPath();
		Optional<Pair<EMelnevoVersion, String>> versionAndRewrittenPath = parseUriVersion(eventuallyVersionedPath);
		if (versionAndRewrittenPath.isEmpty()) {
			// non-versioned URI => nothing to rewrite
			return;
		}

		EMelnevoVersion version = versionAndRewrittenPath.get().getFirst();
		String nonVersionedPath =
				uriInfo.getBaseUri().getPath() + versionAndRewrittenPath.get().getSecond();
		UriBuilder newUri = UriBuilder.fromUri(uriInfo.getRequestUri()).replacePath(nonVersionedPath);

		requestContext.setRequestUri(newUri.build());

		// Save which Media Types were originally sent => fallback in Response Filter
		// Note that by using getAcceptableMediaTypes() we also get the wildcard Media Types "* /*" if they were specified
		//   in the Accept header
		requestContext.setProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY, requestContext.getAcceptableMediaTypes());
		// Just as an Accept header is not used to determine the Content-Type when custom Media Types are registered in
		// Jersey (unless the Content-Type header is unset), we don't have to do anything with a potentially present
		// Content-Type for the request body as it will be version-matched or cause a 415 error.

		// replace Accept header (possibly empty)
		Set<MediaType> versionedMediaTypes = getVersionedMediaTypes(requestContext, version);
		// If no wildcard matches any versioned type, the header becomes empty.
		requestContext.getHeaders().put(HttpHeaders.ACCEPT,
				CollectionUtils.map(versionedMediaTypes, MediaType::toString));
	}

	private static Set<MediaType> getVersionedMediaTypes(ContainerRequestContext requestContext,
														 EMelnevoVersion version) {
		Set<MediaType> acceptableMediaTypes =
				getAcceptableMediaTypesWithoutWildcards(requestContext);
		return VersionedMediaTypeUtils.convertToVersionedMediaTypes(acceptableMediaTypes, version);
	}

	/**
	 * Resolves all wildcard media types from the accept header of the request context (e.g. {@code *}{@code /*} or
	 * {@code application/*}) to their most specific {@link MediaType} definitions.
	 */
	private static Set<MediaType> getAcceptableMediaTypesWithoutWildcards(ContainerRequestContext requestContext) {
		Set<MediaType> result = new LinkedHashSet<>();
		for (MediaType acceptableMediaType : requestContext.getAcceptableMediaTypes()) {
			if (acceptableMediaType.isWildcardType() || acceptableMediaType.isWildcardSubtype()) {
				// add all supported media types that match the wildcard (e.g. "image/*", i.e. "image/jpg,image/png,image/gif")
				// if there is none, this media type is not matching
				result.addAll(VersionRoutingHandler.getAllVersionedProducedMediaTypes().stream()
						.filter(acceptableMediaType::isCompatible)
						.map(mt -> new MediaType(mt.getType(), mt.getSubtype(), acceptableMediaType.getParameters()))
						.toList());
			} else {
				result.add(acceptableMediaType);
			}
		}
		return result;
	}

	/**
	 * Returns the version and a relative URI (relative to the server root) without any versioning specific parts.
	 */
	@VisibleForTesting
	static Optional<Pair<EMelnevoVersion, String>> parseUriVersion(String eventuallyVersionedPath) {
		Matcher matcher = VERSIONED_URI.matcher(eventuallyVersionedPath);

		// lookingAt anchors at the path start, so "api/v1.0/" deeper in a path is not treated as a
		// version.
		if (!matcher.lookingAt()) {
			return Optional.empty();
		}

		int majorVersion = Integer.parseInt(matcher.group(1));
		int minorVersion = Integer.parseInt(matcher.group(2));
		String patchVersionString = matcher.group(3);
		// A missing or x patch means the newest patch of that major.minor.
		int patchVersion = Integer.MAX_VALUE;
		if (patchVersionString != null && !patchVersionString.equalsIgnoreCase("x")) {
			patchVersion = Integer.parseInt(patchVersionString);
		}
		EMelnevoVersion version = getClosestMatchingMelnevoVersion(majorVersion, minorVersion, patchVersion);
		// Removes only the first version segment: "api/v6.0.0/projects" becomes "api/projects".
		String nonVersionedPath = matcher.replaceFirst("api/");
		return Optional.of(new Pair<>(version, nonVersionedPath));
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		List<MediaType> originalAcceptedMediaTypes =
				(List<MediaType>) requestContext.getProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY);
		// Null for non-versioned requests, which the request filter left untouched.
		if (originalAcceptedMediaTypes == null) {
			return;
		}

		MediaType mediaType = responseContext.getMediaType();
		if (mediaType == null || originalAcceptedMediaTypes.contains(mediaType)) {
			// Either no content is sent or the content type is exactly one the client requested => no need to do
			// anything
			return;
		}

		// The response has a media type the client did not ask for => use its non-versioned counterpart.
		MediaType nonVersionedMediaType = VersionedMediaTypeUtils.convertToNonVersionedMediaType(mediaType);
		responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, nonVersionedMediaType.toString());
	}

	/**
	 * Returns the last version in declaration order that is not greater than the requested version (comparing major,
	 * then minor, then patch), falling back to {@link EMelnevoVersion#VERSION_1_0_0}.
	 */
	@VisibleForTesting
	static EMelnevoVersion getClosestMatchingMelnevoVersion(int majorVersion, int minorVersion, int patchVersion) {
		EMelnevoVersion bestMatch = EMelnevoVersion.VERSION_1_0_0;
		for (EMelnevoVersion version : EMelnevoVersion.values()) {
			if (version.getMajor() < majorVersion || (version.getMajor() == majorVersion &&
					(version.getMinor() < minorVersion || (version.getMinor() == minorVersion &&
							version.getPatch() <= patchVersion)))) {
				bestMatch = version;
			}
		}
		return bestMatch;
	}
}
