package com.melnevo.core.authenticate;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.impl.util.JaxRsFormDataProvider;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.NewCookie;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Authenticates the user of a request by, in this order: HTTP Basic Authentication with user name and access key
 * (see {@link AccessKeyIndex}), a bearer token that is the shared secret of the server option
 * {@code findings.remote-tracking} on a finding lookup route (as the administrator: another instance that tracks
 * findings remotely), the login session named by its session cookie (see {@link SessionIndex}), or the
 * fields {@value #USERNAME_PARAMETER} and {@value #ACCESS_KEY_PARAMETER} of a posted login form. The cookie's name
 * contains the server's port, so that servers on the same host keep their sessions apart.
 */
public class AuthenticationRequestHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix of the name of the session cookie; the port follows. */
	private static final String SESSION_COOKIE_PREFIX = "melnevo-session-";

	/** Prefix of the Authorization header value of a bearer token. */
	private static final String BEARER_AUTHENTICATION_PREFIX = "Bearer ";

	/** The path segment of the finding lookup routes, which other instances call with the shared secret. */
	private static final String FINDING_LOOKUP_SEGMENT = "/findings-lookup/";

	/** Prefix of the Authorization header value of HTTP Basic Authentication. */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/** The login form field holding the user name. */
	private static final String USERNAME_PARAMETER = "username";

	/** The login form field holding the access key. */
	private static final String ACCESS_KEY_PARAMETER = "password";

	/** Creates the session ids. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Opens the session, access key and user indexes. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The name of the session cookie of this server. */
	private final String sessionCookieName;

	/** The user name of the administrator. */
	private final String adminUsername;

	/** Constructor; the port is the one the server's clients connect to. */
	public AuthenticationRequestHandler(GlobalStorageSystem globalStorageSystem, int port,
			ServerConfiguration serverConfiguration, IMessageBroker messageBroker) {
		this.globalStorageSystem = globalStorageSystem;
		sessionCookieName = SESSION_COOKIE_PREFIX + port;
		adminUsername = serverConfiguration.getAdminUsername();
	}

	/**
	 * Returns the authenticated user of the request, or {@code null} if the request carries no valid credentials or
	 * session, or its user no longer exists.
	 */
	public User authenticate(ContainerRequestContext requestContext, JaxRsFormDataProvider formDataProvider) {
		try {
			String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
			// The prefix is matched case-insensitively, so "basic " is accepted too.
			if (authorization != null && authorization.regionMatches(true, 0, BASIC_AUTHENTICATION_PREFIX, 0,
					BASIC_AUTHENTICATION_PREFIX.length())) {
				// A Basic header decides on its own. If it fails, neither the cookie nor the form
				// is tried.
				return authenticateWithBasicAuthentication(authorization);
			}
			if (authorization != null && authorization.regionMatches(true, 0, BEARER_AUTHENTICATION_PREFIX, 0,
					BEARER_AUTHENTICATION_PREFIX.length())) {
				// The same applies to a bearer token. Whitespace around the token is trimmed
				// before comparison.
				return authenticateWithSharedSecret(requestContext,
						authorization.substring(BEARER_AUTHENTICATION_PREFIX.length()).trim());
			}
			// The cookie name includes the port, so a cookie from another server on the same host
			// is not looked at.
			Cookie sessionCookie = requestContext.getCookies().get(sessionCookieName);
			if (sessionCookie != null) {
				Optional<String> username = globalStorageSystem.openGlobalIndex(SessionIndex.class)
						.getUsername(sessionCookie.getValue());
				// An unknown session falls through to the login form fields instead of failing.
				if (username.isPresent()) {
					return globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(username.get());
				}
			}
			// Without form fields both values are null, and the result is null.
			String username = formDataProvider.getFormParameter(USERNAME_PARAMETER);
			String accessKey = formDataProvider.getFormParameter(ACCESS_KEY_PARAMETER);
			return authenticateWithAccessKey(username, accessKey);
		} catch (StorageException | IOException e) {
			// A storage or form reading error counts as no authentication rather than being thrown
			// to the caller.
			LOGGER.error("Could not authenticate a request: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Opens a session of the user (e.g. after a login through a single sign-on provider) and returns the session
	 * cookie that authenticates the browser's following requests.
	 */
	public NewCookie openSession(String username) throws StorageException {
		// 32 random bytes give a 43-character session id in URL-safe Base64 without padding, which
		// fits a cookie value.
		byte[] randomBytes = new byte[32];
		RANDOM.nextBytes(randomBytes);
		String sessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
		globalStorageSystem.openGlobalIndex(SessionIndex.class).addSession(sessionId, username);
		// Path "/" sends the cookie with every route of the server. httpOnly keeps it out of reach
		// of page scripts.
		return new NewCookie.Builder(sessionCookieName).value(sessionId).path("/").httpOnly(true).build();
	}

	/** Authenticates with the Basic Authentication header value (Base64 of user name, colon and access key). */
	private User authenticateWithBasicAuthentication(String authorization) throws StorageException {
		String credentials;
		try {
			credentials = new String(
					Base64.getDecoder().decode(authorization.substring(BASIC_AUTHENTICATION_PREFIX.length()).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// A header that is not valid Base64 counts as failed authentication.
			return null;
		}
		// The split is at the first colon, so the access key may contain colons but the user name
		// cannot.
		int separatorIndex = credentials.indexOf(':');
		if (separatorIndex < 0) {
			return null;
		}
		return authenticateWithAccessKey(credentials.substring(0, separatorIndex),
				credentials.substring(separatorIndex + 1));
	}

	/**
	 * Returns the administrator if the request is to a finding lookup route and the token is the (non-empty) shared
	 * secret of the server option {@code findings.remote-tracking}, else {@code null}.
	 */
	private User authenticateWithSharedSecret(ContainerRequestContext requestContext, String token)
			throws StorageException {
		RemoteFindingsTrackingServerOption option = ServerOptionRegistry.getInstance().getServerOption(
				"findings.remote-tracking", RemoteFindingsTrackingServerOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
		// An empty configured secret rejects every token. The order of checks means the secret is
		// compared only for requests to a finding lookup route.
		if (option == null || StringUtils.isEmpty(option.sharedSecret)
				|| !("/" + requestContext.getUriInfo().getPath()).contains(FINDING_LOOKUP_SEGMENT)
				|| !MessageDigest.isEqual(option.sharedSecret.getBytes(StandardCharsets.UTF_8),
						token.getBytes(StandardCharsets.UTF_8))) {
			return null;
		}
		return globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(adminUsername);
	}

	/** Returns the user if the access key is the user's, else {@code null}. */
	private User authenticateWithAccessKey(String username, String accessKey) throws StorageException {
		if (username == null || accessKey == null
				|| !globalStorageSystem.openGlobalIndex(AccessKeyIndex.class).isValidAccessKey(username, accessKey)) {
			return null;
		}
		// This may return null for a valid key if the user no longer exists.
		return globalStorageSystem.openGlobalIndex(UserIndex.class).getUser(username);
	}
}
