package com.melnevo.service.framework.impl.security;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.service.framework.impl.cache.ServerCacheInterceptor;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import org.conqat.engine.core.configuration.EFeatureToggle;

/**
 * Sets some important security related flags and headers
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class SecuritySettingsHeaderFilter implements ContainerResponseFilter {

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect.
	 */
	private static final String REFERRER_POLICY = System.getProperty("com.melnevo.server.referrer-policy",
			"same-origin");

	/**
	 * The CSP frame-ancestors setting, controlling which origins may embed Melnevo in an iframe.
	 */
	private static final String CSP_FRAME_ANCESTORS_SETTING =
			System.getProperty("com.melnevo.server.csp-frame-ancestors",
					"'self' https://dev.azure.com https://publisher.gallerycdn.example https://*.visualstudio.com");

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// A response replayed from the server cache is skipped here, so these headers are not set
		// again for it.
		if (ServerCacheInterceptor.isCachedResponse(request)) {
			return;
		}

		response.getHeaders().putSingle("X-Content-Type-Options", "nosniff");
		response.getHeaders().putSingle("Referrer-Policy", REFERRER_POLICY);
		if (EFeatureToggle.isInUiDevServerMode()) {
			/**
			 * If we are in UI dev mode, we allow the UI dev server to connect.
			 */
			response.getHeaders().putSingle("Access-Control-Allow-Origin", "http://localhost:9090");
		}
		// This must run before any code that reads X-ALLOWED-CSP-SCRIPT-HASH, because building the
		// policy removes that header from the response.
		appendCspHeader(response);

		response.getHeaders().putSingle("X-XSS-Protection", "1; mode=block");
	}

	/**
	 * Directives appear in the header in enum order, not in the order they are added here.
	 */
	private static void appendCspHeader(ContainerResponseContext response) {
		CspBuilder cspBuilder =
				new CspBuilder().add(ECspDirective.DEFAULT_SRC, CspBuilder.SELF)
						.add(ECspDirective.CONNECT_SRC, CspBuilder.SELF)
						.add(ECspDirective.SCRIPT_SRC, CspBuilder.SELF, getAdditionalHash(response))
						.add(ECspDirective.FONT_SRC, CspBuilder.SELF, CspBuilder.DATA)
						.add(ECspDirective.FRAME_SRC, CspBuilder.SELF, "*")
						.add(ECspDirective.WORKER_SRC, CspBuilder.SELF, CspBuilder.BLOB)
						.add(ECspDirective.IMG_SRC, CspBuilder.SELF, CspBuilder.DATA)
						.add(ECspDirective.STYLE_SRC, CspBuilder.SELF, CspBuilder.UNSAFE_INLINE)
						.add(ECspDirective.FRAME_ANCESTORS, CSP_FRAME_ANCESTORS_SETTING);


		// The dev server needs inline scripts and websocket connections on port 9090. Otherwise
		// only the single inline script with the fixed hash may run.
		if (EFeatureToggle.isInUiDevServerMode()) {
			/**
			 * If we are in UI dev mode, we allow the UI dev server to connect.
			 */
			cspBuilder.add(List.of(ECspDirective.SCRIPT_SRC, ECspDirective.CONNECT_SRC), "http://localhost:9090/",
					"http://127.0.0.1:9090/",
					"ws://localhost:9090/", "ws://127.0.0.1:9090/",
					CspBuilder.UNSAFE_INLINE);
		} else {
			/**
			 * Allow the inline script with this fixed hash.
			 */
			cspBuilder.add(ECspDirective.SCRIPT_SRC, "'sha256-3rMeRozBZInpdDjEZ5gzQxveZr+JqCzrmwXyxW8gOGo='");
		}


		if (EFeatureToggle.isInUiTestServerMode()) {
			/**
			 * If we are in UI test mode, we allow connections, scripts and workers from any ws: source.
			 */
			cspBuilder.add(List.of(ECspDirective.CONNECT_SRC, ECspDirective.SCRIPT_SRC, ECspDirective.WORKER_SRC),
					"ws:");
		}

		// The HubSpot sources are added only when a portal id is configured.
		if (MelnevoSystemProperties.HUBSPOT_CHAT_PORTAL_ID.getValue().isPresent()) {
			/**
			 * HubSpot chat requires certain external sources. If the portal id is set, we consider the HubSpot
			 * chat feature as enabled.
			 */
			cspBuilder.add(ECspDirective.SCRIPT_SRC, "https://*.hs-scripts.com/",
					"https://*.hs-banner.com/",
					"https://*.hs-analytics.net/",
					"https://*.usemessages.com/"
			).add(ECspDirective.CONNECT_SRC, "https://*.hubspot.com/").add(ECspDirective.IMG_SRC,
					"https://*.hubspot.com/");
		}

		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			/**
			 * In dev mode, allow loading images from GitHub and Wikimedia
			 */
			cspBuilder.add(ECspDirective.IMG_SRC, "https://*.githubusercontent.com/")
					.add(ECspDirective.IMG_SRC, "https://*.wikimedia.org/");
		}

		// putSingle replaces any earlier Content-Security-Policy value rather than appending a
		// second one.
		response.getHeaders().putSingle("Content-Security-Policy", cspBuilder.toString());
	}

	/**
	 * Returns the additional allowed script hashes for the {@link ECspDirective#SCRIPT_SRC script-src} CSP directive
	 * of the current response.
	 * <p>
	 * Reads them from the response-header {@code X-ALLOWED-CSP-SCRIPT-HASH}, joined by spaces, or returns an empty
	 * string if the header is absent. The header is then removed from the response, as it is just an internal header.
	 */
	private static String getAdditionalHash(ContainerResponseContext responseContext) {
		List<String> headers = responseContext.getStringHeaders().get("X-ALLOWED-CSP-SCRIPT-HASH");
		// An absent header yields "", which adds an empty token to script-src. toString does not
		// skip empty tokens, so it shows up as a double space.
		if (headers == null) {
			return "";
		}
		// Removed so the internal header never reaches the client.
		responseContext.getHeaders().remove("X-ALLOWED-CSP-SCRIPT-HASH");
		return String.join(" ", headers);
	}

	enum ECspDirective {
		DEFAULT_SRC,
		CONNECT_SRC,
		SCRIPT_SRC,
		FONT_SRC,
		FRAME_SRC,
		WORKER_SRC,
		IMG_SRC,
		STYLE_SRC,
		FRAME_ANCESTORS;

		@Override
		public String toString() {
			// For example, FRAME_ANCESTORS becomes "frame-ancestors", which is the CSP directive
			// name.
			return name().toLowerCase().replace('_', '-');
		}
	}

	/**
	 * Class to build CSP Headers. Not all directives and values are supported.
	 */
	static class CspBuilder {

		public static final String SELF = "'self'";
		public static final String UNSAFE_INLINE = "'unsafe-inline'";
		public static final String DATA = "data:";
		public static final String BLOB = "blob:";
		/**
		 * EnumMap keeps the keys in enum order, and toString relies on that order.
		 */
		private final EnumMap<ECspDirective, List<String>> directives = new EnumMap<>(ECspDirective.class);


		public CspBuilder add(ECspDirective directive, String... source) {
			// Duplicate sources are kept, not merged.
			directives.computeIfAbsent(directive, x -> new ArrayList<>()).addAll(Arrays.asList(source));
			return this;
		}

		public CspBuilder add(Collection<ECspDirective> directive, String... source) {
			directive.forEach(x -> add(x, source));
			return this;
		}

		/**
		 * Builds the directives as a string
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (ECspDirective directive : ECspDirective.values()) {
				List<String> sources = directives.get(directive);
				if (sources == null || sources.isEmpty()) {
					continue;
				}
				sb.append(directive);
				sources.forEach(source -> sb.append(' ').append(source));
				sb.append("; ");
			}
			// trim drops the trailing space after the last "; ". For example, the output is
			// "default-src 'self'; img-src 'self' data:;".
			return sb.toString().trim();
		}

	}
}
