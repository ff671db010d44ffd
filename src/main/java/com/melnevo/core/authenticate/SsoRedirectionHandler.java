package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.net.UrlUtils;

/**
 * Decides where a browser that is not logged in is sent to log in: to the login page of a single sign-on (SSO)
 * provider configured in the server options, or, if there is none, to the server's own login page.
 */
public class SsoRedirectionHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The scopes requested from an OpenID Connect provider: the id token and the user's profile and email. */
	private static final String OPENID_SCOPES = "openid profile email";

	/** The server options that configure the SSO providers. */
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public SsoRedirectionHandler(ServerOptionIndex serverOptionIndex) {
		this.serverOptionIndex = serverOptionIndex;
	}

	/**
	 * Returns the URL of the SSO login for the (URL-encoded) target to return to after the login, empty to use the
	 * server's own login page. With an OpenID Connect provider configured (the first, if there are several), this is
	 * its authorization request for a code, which carries the target as its state.
	 */
	public Optional<String> getRedirectUrl(String encodedTarget, URI baseUri) {
		OpenIdAuthenticationOption option;
		try {
			option = AuthenticationToolUtils.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(),
					null, serverOptionIndex, OpenIdAuthenticationOption.class).getSecond();
		} catch (AuthenticationToolException e) {
			return Optional.empty();
		} catch (StorageException e) {
			LOGGER.error("Cannot read the OpenID Connect options: " + e.getMessage(), e);
			// If the options cannot be read, the server's own login page is used instead of
			// failing the request.
			return Optional.empty();
		}
		String endpoint = option.getAuthorizationEndpoint();
		// An endpoint that already has a query, such as ".../auth?tenant=a", gets its parameters
		// appended with "&" instead of a second "?".
		return Optional.of(endpoint + (endpoint.contains("?") ? "&" : "?") + "response_type=code&client_id="
				+ UrlUtils.encodeQueryParameter(option.clientId) + "&redirect_uri="
				+ UrlUtils.encodeQueryParameter(option.getRedirectUri()) + "&scope="
				+ UrlUtils.encodeQueryParameter(OPENID_SCOPES) + "&state=" + encodedTarget);
	}
}
