package com.melnevo.service.authenticate;

import com.melnevo.core.user.User;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.net.UrlUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the services a single sign-on (SSO) provider sends the browser back to after a login: they log the
 * user in with a session and send the browser on to the page it asked for before the login.
 */
public abstract class SsoAuthenticationServiceBase extends ApiBase {

	/** The page the browser is sent to after a login that names no target. */
	private static final String DEFAULT_TARGET = "dashboard.html";

	/**
	 * Opens a session of the user and answers with a redirect, setting the session cookie, to the target (relative to
	 * the server's base URI) that the login started from and that the provider handed back as the state.
	 */
	protected Response buildSsoResponse(User user, @Nullable String state) throws StorageException {
		// A missing or empty state leads to the dashboard. One leading slash is stripped because
		// the base URL already ends with one, so a state of "/a.html" becomes base + "a.html"
		// rather than a double slash.
		String target = StringUtils.isEmpty(state) ? DEFAULT_TARGET : StringUtils.stripPrefix(state, "/");
		return Response.status(Response.Status.FOUND).location(URI.create(getBaseUrl() + target))
				.cookie(serviceInfo.getAuthenticationRequestHandler().openSession(user.getUsername())).build();
	}

	/** Returns the URI of the login page that shows the error with the given key. */
	protected URI buildErrorURI(String errorKey) {
		// The key is encoded as a query parameter so that characters such as '&' or spaces stay
		// part of the error value.
		return URI.create(getBaseUrl() + "login?error=" + UrlUtils.encodeQueryParameter(errorKey));
	}

	/** Returns the base URI of the request, ending with a slash. */
	private String getBaseUrl() {
		return StringUtils.ensureEndsWith(serviceInfo.getRequestBaseUri().toString(), "/");
	}
}
