package com.melnevo.core.authenticate;

import com.melnevo.core.option.server.ServerOptionIndex;

import java.net.URI;
import java.util.Optional;

/**
 * Decides where a browser that is not logged in is sent to log in: to the login page of a single sign-on (SSO)
 * provider configured in the server options, or, if there is none, to the server's own login page.
 */
public class SsoRedirectionHandler {

	/** The server options that configure the SSO providers. */
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public SsoRedirectionHandler(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Returns the URL of the SSO login for the (URL-encoded) target to return to after the login, empty to use the
	 * server's own login page. No SSO provider type can be configured for browser logins yet, so this is always
	 * empty.
	 */
	public Optional<String> getRedirectUrl(String encodedTarget, URI baseUri) {
		return Optional.empty();
	}
}
