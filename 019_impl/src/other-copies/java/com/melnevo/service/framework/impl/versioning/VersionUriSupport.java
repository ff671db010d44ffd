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
 * Handles all versioned endpoints ({@code api/v$VERSION/}).
 *
 * <p>
 * With this filter, any request to a versioned endpoint path is routed to the non-versioned path. Besides the path,
 * only the accepted media types are changed: they are converted to the versioned media types of the requested
 * {@code $VERSION} (see {@link #getVersionedMediaTypes(ContainerRequestContext,EMelnevoVersion)}).
 *
 * <p>
 * The versioned media types produced by the endpoints are set up in {@link VersionRoutingHandler}.
 */
@PreMatching
@Provider
public class VersionUriSupport implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * Matches "api/v4.8/", "api/v4_8_3/" or "api/v4.8.x/"; the patch part is optional.
     */
    private static final Pattern VERSIONED_URI = Pattern.compile(
            "api/v([0-9]+)[._]([0-9]+)(?:[._]([0-9]+|[Xx]))?/");

    /**
     * Request property that carries the client's Accept list from the request filter to the
     * response filter.
     */
    private static final String ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY = "original_accept_header";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        UriInfo uriInfo = requestContext.getUriInfo();
        // Runs before matching (@PreMatching), so rewriting the URI here changes which resource is
        // selected.
        String eventuallyVersionedPath = uriInfo.getPath();
        Optional<Pair<EMelnevoVersion, String>> versionAndRewrittenPath = parseUriVersion(eventuallyVersionedPath);

        if (versionAndRewrittenPath.isEmpty()) {
            return;
        }

        EMelnevoVersion version = versionAndRewrittenPath.get().getFirst();
        // The base URI path is prefixed because replacePath takes an absolute path and the parsed
        // path is relative to the base.
        String nonVersionedPath = uriInfo.getBaseUri().getPath() +
                versionAndRewrittenPath.get().getSecond();
        UriBuilder newUri = UriBuilder.fromUri(uriInfo.getRequestUri()).replacePath(nonVersionedPath);
        requestContext.setRequestUri(newUri.build());

        // Stores the original accepted media types for later use in the response filter.
        requestContext.setProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY, requestContext.getAcceptableMediaTypes());

        Set<MediaType> versionedMediaTypes = getVersionedMediaTypes(requestContext, version);
        requestContext.getHeaders().put(HttpHeaders.ACCEPT, CollectionUtils.map(versionedMediaTypes, MediaType::toString));
    }

    /**
     * Applies the given {@link EMelnevoVersion} to all acceptable {@link MediaType}s of the request, with wildcards
     * resolved to the produced media types.
     *
     * <p>
     * See {@link VersionedMediaTypeUtils#convertToVersionedMediaTypes} for details.
     */
    private static Set<MediaType> getVersionedMediaTypes(
            ContainerRequestContext requestContext, EMelnevoVersion version) {
        Set<MediaType> acceptableMediaTypes = getAcceptableMediaTypesWithoutWildcards(requestContext);
        return VersionedMediaTypeUtils.convertToVersionedMediaTypes(acceptableMediaTypes, version);
    }

    /**
     * Replaces any wildcard in the accepted media types by all produced media types that are compatible with it,
     * keeping the parameters of the wildcard media type.
     */
    private static Set<MediaType> getAcceptableMediaTypesWithoutWildcards(ContainerRequestContext requestContext) {
        Set<MediaType> result = new LinkedHashSet<>();
        for (MediaType acceptableMediaType : requestContext.getAcceptableMediaTypes()) {
            if (!acceptableMediaType.isWildcardType() && !acceptableMediaType.isWildcardSubtype()) {
                result.add(acceptableMediaType);
                continue;
            }

            // Parameters such as q from the wildcard are copied onto each concrete type, so the
            // client's preference weights survive the expansion.
            result.addAll(VersionRoutingHandler.getAllProducedMediaTypes().stream()
                    .filter(acceptableMediaType::isCompatible)
                    .map(mt -> new MediaType(mt.getType(), mt.getSubtype(), acceptableMediaType.getParameters()))
                    .toList());
        }
        return result;
    }

    /**
     * Parses the given versioned URI path and also removes the {@code v$VERSION} prefix from the URI.
     *
     * <p>
     * If a version is specified that does not exist, we fall back to the closest matching version that does exist (see
     * {@link #getClosestMatchingMelnevoVersion(int, int, int)}).
     *
     * @return {@link Optional#empty()} if the given eventually versioned path is no versioned URI and the new path and version otherwise.
     * For example, the path {@code api/v4.8.0/foo/bar} is rewritten to {@code api/foo/bar}.
     */
    @VisibleForTesting
    static Optional<Pair<EMelnevoVersion, String>> parseUriVersion(String eventuallyVersionedPath) {
        Matcher matcher = VERSIONED_URI.matcher(eventuallyVersionedPath);
        // lookingAt anchors the match at the start of the path only, so a "v1.0/" segment deeper
        // in the path is not rewritten.
        if (!matcher.lookingAt()) {
            return Optional.empty();
        }

        // Digits are unbounded in the pattern, so a number too large for an int throws
        // NumberFormatException here.
        int majorVersion = Integer.parseInt(matcher.group(1));
        int minorVersion = Integer.parseInt(matcher.group(2));
        String patchVersionString = matcher.group(3);
        // A missing or "x" patch selects the newest patch of that major and minor version.
        int patchVersion = Integer.MAX_VALUE;
        if (patchVersionString != null && !patchVersionString.equalsIgnoreCase("x")) {
            patchVersion = Integer.parseInt(patchVersionString);
        }
        EMelnevoVersion version = getClosestMatchingMelnevoVersion(majorVersion, minorVersion, patchVersion);
        // Replaces only the matched prefix, for example api/v4.8.0/foo/bar becomes api/foo/bar.
        String nonVersionedPath = matcher.replaceFirst("api/");
        return Optional.of(new Pair<>(version, nonVersionedPath));
    }

    /**
     * Makes sure that the {@code Content-Type} header does not contain a versioned media type unless the user
     * specifies that specific versioned media type in the {@code Accept} header.
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        @SuppressWarnings("unchecked")
        List<MediaType> originalAcceptedMediaTypes = (List<MediaType>) requestContext
                .getProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY);
        // Null means the request was not versioned, so the response is left unchanged.
        if (originalAcceptedMediaTypes == null) {
            return;
        }

        MediaType mediaType = responseContext.getMediaType();
        if (mediaType == null) {
            return;
        }

        // A client that explicitly asked for the versioned type keeps it in Content-Type.
        if (originalAcceptedMediaTypes.contains(mediaType)) {
            return;
        }

        responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE,
                VersionedMediaTypeUtils.convertToNonVersionedMediaType(mediaType).toString());
    }

    /**
     * Returns the closest existing version of the given "numerical" version, i.e. the last {@link EMelnevoVersion}
     * that is not greater than the given one (comparing major, then minor, then patch), or
     * {@link EMelnevoVersion#VERSION_1_0_0} if there is none.
     */
    @VisibleForTesting
    static EMelnevoVersion getClosestMatchingMelnevoVersion(int majorVersion, int minorVersion, int patchVersion) {
        EMelnevoVersion bestMatch = EMelnevoVersion.VERSION_1_0_0;
        // Iterates over all versions and keeps the last hit, so this relies on the enum constants
        // being declared in ascending order.
        for (EMelnevoVersion version : EMelnevoVersion.values()) {
            // Major, then minor, then patch decide, so asking for 5.0.0 matches 4.9.0.
            if (version.getMajor() < majorVersion
                    || (version.getMajor() == majorVersion && (version.getMinor() < minorVersion
                            || (version.getMinor() == minorVersion && version.getPatch() <= patchVersion)))) {
                bestMatch = version;
            }
        }
        return bestMatch;
    }
}
