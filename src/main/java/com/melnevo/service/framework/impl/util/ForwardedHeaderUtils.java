package com.melnevo.service.framework.impl.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Util class to evaluate the "Forwarded"-type headers produced by proxies MelnevoServer sits behind.
 * Methods from this class should only be called in the context of an JAX-RS application. To be more precise, JAX-RS
 * providers in this package should only call methods from this class.
 */
public class ForwardedHeaderUtils {

	/**
	 * Matches an optionally quoted value up to the next ';' or ',', so only the first element of a
	 * Forwarded list is used.
	 */
	private static final String FORWARDED_VALUE = "\"?([^;,\"]+)\"?";

	private static final Pattern FORWARDED_HOST_PATTERN = Pattern.compile(
			"(?i:host)=" + FORWARDED_VALUE);

	private static final Pattern FORWARDED_PROTO_PATTERN = Pattern.compile(
			"(?i:proto)=" + FORWARDED_VALUE);

	private static final String HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";

	private static final String HEADER_FORWARDED = "Forwarded";
	private static final String HEADER_X_FORWARDED_PREFIX = "X-Forwarded-Prefix";
	private static final String HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";
	private static final String HEADER_X_FORWARDED_PORT = "X-Forwarded-Port";
	private static final String HEADER_X_FORWARDED_SSL = "X-Forwarded-Ssl";

	/**
	 * @return The base URI of the request, adapted to the scheme, host, port and root-path given by "Forwarded"-type
	 * headers set by any proxy in front of MelnevoServer.
	 */
	public static URI getBaseUri(ContainerRequestContext containerRequestContext) {
		return ForwardedHeaderUtils.adaptFromForwardedHeaders(containerRequestContext.getUriInfo().getBaseUri(),
				containerRequestContext.getHeaders());
	}

	/**
	 * @return the given URI adapted for forwarded headers set by proxies in front of MelnevoServer.
	 */
	@VisibleForTesting
	static URI adaptFromForwardedHeaders(URI originalUri, MultivaluedMap<String, String> headers) {
		UriBuilder uriBuilder = UriBuilder.fromUri(originalUri);
		String forwardedHeader = headers.getFirst(HEADER_FORWARDED);
		// When a non-empty Forwarded header is present, the X-Forwarded-Proto, -Host and -Port
		// headers are ignored, but X-Forwarded-Ssl is still consulted as a fallback.
		if (!StringUtils.isEmpty(forwardedHeader)) {
			adaptForForwardedHeader(headers, forwardedHeader, uriBuilder);
		} else {
			adaptForXForwardedHeaders(headers, uriBuilder);
		}

		// The prefix replaces the whole path rather than being prepended to it, and it is applied
		// whatever branch was taken above.
		String forwardedPrefix = headers.getFirst(HEADER_X_FORWARDED_PREFIX);
		if (!StringUtils.isEmpty(forwardedPrefix)) {
			uriBuilder.replacePath(StringUtils.ensureEndsWith(forwardedPrefix, "/"));
		}

		return ensurePathEndsWithSlash(resetDefaultPort(uriBuilder.build()));
	}

	/**
	 * Adapts the {@link UriBuilder} using the X-Forwarded-* headers.
	 */
	private static void adaptForXForwardedHeaders(MultivaluedMap<String, String> headers, UriBuilder uriBuilder) {
		String protocolHeader = headers.getFirst(HEADER_X_FORWARDED_PROTO);
		if (!StringUtils.isEmpty(protocolHeader)) {
			// Some proxies may use a comma separated list to indicate which proxy changed the protocol.
			// MelnevoServer only cares about the protocol used by the client, which is the first element of the list.
			uriBuilder.scheme(protocolHeader.split(",")[0]);
			// Reset the port so that the default port of the scheme is used.
			uriBuilder.port(-1);
		} else if (isForwardedSslOn(headers)) {
			// X-Forwarded-Ssl is only honored when X-Forwarded-Proto is absent.
			uriBuilder.scheme("https");
			// Reset the port so that the default port of the scheme is used.
			uriBuilder.port(-1);
		}

		String hostHeader = headers.getFirst(HEADER_X_FORWARDED_HOST);
		if (!StringUtils.isEmpty(hostHeader)) {
			// Some proxies may use a comma separated list to indicate which proxy changed the host.
			// MelnevoServer only cares about the host used by the client, which is the first element of the list.
			adaptForwardedHost(uriBuilder, hostHeader.split(",")[0], headers);
		}

		// Handled after the host, so an explicit X-Forwarded-Port overrides any port taken from
		// X-Forwarded-Host.
		String portHeader = headers.getFirst(HEADER_X_FORWARDED_PORT);
		if (!StringUtils.isEmpty(portHeader)) {
			// Some proxies may use a comma separated list to indicate which proxy changed the port.
			// MelnevoServer only cares about the port used by the client, which is the first element of the list.
			uriBuilder.port(parsePort(portHeader.split(",")[0], headers));
		}

	}

	private static void adaptForForwardedHeader(MultivaluedMap<String, String> headers, String forwardedHeader,
												UriBuilder uriBuilder) {
		Matcher matcher = FORWARDED_PROTO_PATTERN.matcher(forwardedHeader);
		if (matcher.find()) {
			uriBuilder.scheme(matcher.group(1).trim());
			// Reset the port so that the default port of the scheme is used.
			uriBuilder.port(-1);
		} else if (isForwardedSslOn(headers)) {
			uriBuilder.scheme("https");
			// Reset the port so that the default port of the scheme is used.
			uriBuilder.port(-1);
		}

		matcher = FORWARDED_HOST_PATTERN.matcher(forwardedHeader);
		if (matcher.find()) {
			adaptForwardedHost(uriBuilder, matcher.group(1).trim(), headers);
		}
	}

	/**
	 * Ensures that the path component of the URI ends with a {@code /}.
	 */
	private static URI ensurePathEndsWithSlash(URI uri) {
		if (!uri.getPath().endsWith("/")) {
			return UriBuilder.fromUri(uri).replacePath(uri.getPath() + "/").build();
		}
		return uri;
	}


	private static int parsePort(String portString, MultivaluedMap<String, String> headers) {
		try {
			// A non-numeric port becomes HTTP 400 instead of a server error.
			return Integer.parseInt(portString);
		} catch (NumberFormatException ex) {
			throw new BadRequestException(
					"Failed to parse a port from \"forwarded\"-type headers. Request headers: " + headers);
		}
	}

	private static URI resetDefaultPort(URI uri) {
		// Removes the port if it is the default port of the scheme
		if ("http".equals(uri.getScheme()) && uri.getPort() == 80 ||
				"https".equals(uri.getScheme()) && uri.getPort() == 443) {
			return UriBuilder.fromUri(uri).port(-1).build();
		}
		return uri;
	}

	/**
	 * Checks whether the request has been done via SSL using the HTTP header {@value HEADER_X_FORWARDED_SSL}.
	 */
	private static boolean isForwardedSslOn(MultivaluedMap<String, String> headers) {
		String forwardedSsl = headers.getFirst(HEADER_X_FORWARDED_SSL);
		return !StringUtils.isEmpty(forwardedSsl) && forwardedSsl.equalsIgnoreCase("on");
	}

	/**
	 * Adapt {@link UriBuilder} with {@code host} and {@code port} from {@value HEADER_X_FORWARDED_HOST} or {@value
	 * #HEADER_FORWARDED} header. If the provided {@code rawValue} does not contain a port, the port is reset to the
	 * default port of the scheme.
	 *
	 * @param rawValue header value containing host and optional port separated by {@code :}
	 * @param headers  received request headers
	 */
	private static void adaptForwardedHost(UriBuilder uriComponentsBuilder, String rawValue,
										   MultivaluedMap<String, String> headers) {
		// Take the last colon and last ']' together, since IPv6 literals contain colons. For
		// "[::1]:8080", the colon at index 5 comes after the ']' at index 4, so the port is 8080.
		// For "[::1]", the last colon comes before the ']', so there is no port.
		int portSeparatorIdx = rawValue.lastIndexOf(':');
		int squareBracketIdx = rawValue.lastIndexOf(']');

		if (portSeparatorIdx > squareBracketIdx) {
			// Either this is a IPv4 address or host name with a port separator or a IPv6 address with square
			// brackets and port after that.
			if (squareBracketIdx == -1 && rawValue.indexOf(':') != portSeparatorIdx) {
				throw new IllegalArgumentException("Invalid IPv4 address: " + rawValue);
			}
			uriComponentsBuilder.host(rawValue.substring(0, portSeparatorIdx));
			uriComponentsBuilder.port(parsePort(rawValue.substring(portSeparatorIdx + 1), headers));
		} else {
			uriComponentsBuilder.host(rawValue);
			uriComponentsBuilder.port(-1);
		}
	}
}
