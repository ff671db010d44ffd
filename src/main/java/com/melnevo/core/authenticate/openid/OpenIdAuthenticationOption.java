package com.melnevo.core.authenticate.openid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;

import org.conqat.lib.commons.string.StringUtils;

/**
 * Server multi-option {@value #OPTION_ID}: one entry per OpenID Connect provider (named server) users log in through,
 * with the provider's endpoints and the client registered there for this server.
 */
public class OpenIdAuthenticationOption implements IOption {

	/**
	 * Options are serialized, and a fixed id keeps stored entries readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "openid.connect";

	/** The issuer URL, the value of the {@code iss} claim of the provider's tokens. */
	@JsonProperty("issuer")
	public String issuer = "";

	/** The client id of this server at the provider, the expected {@code aud} claim. */
	@JsonProperty("clientId")
	public String clientId = "";

	/** The client secret, empty for a public client. */
	@JsonProperty("clientSecret")
	public String clientSecret = "";

	/** The URL of the provider's key set (JWKS) that signs its tokens; empty to not check signatures. */
	@JsonProperty("jwksUri")
	public String jwksUri = "";

	/** The URL the browser is sent to for the login at the provider. */
	@JsonProperty("authorizationEndpoint")
	public String authorizationEndpoint = "";

	/** The URL where the authorization code is exchanged for tokens. */
	@JsonProperty("tokenEndpoint")
	public String tokenEndpoint = "";

	/** The URL of the provider's user info; empty to take the user's details from the id token only. */
	@JsonProperty("userinfoEndpoint")
	public String userinfoEndpoint = "";

	/** The URL of this server the provider sends the browser back to with the code. */
	@JsonProperty("redirectUri")
	public String redirectUri = "";

	/** The id token claim holding the username; empty to use the subject ({@code sub}). */
	@JsonProperty("usernameField")
	public String usernameField = "";

	/** Whether users that do not exist yet are created at their first login. */
	@JsonProperty("autoCreateUsers")
	public boolean autoCreateUsers;

	/** The groups (comma-separated) that created users are added to. */
	@JsonProperty("newUserGroup")
	public String newUserGroup = "";

	/** Returns the issuer URL. */
	public String getIssuer() {
		return issuer;
	}

	/** Returns the authorization endpoint. */
	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	/** Returns the token endpoint. */
	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	/** Returns the user info endpoint, empty if none is configured. */
	public String getUserinfoEndpoint() {
		return userinfoEndpoint;
	}

	/** Returns the redirect URI registered at the provider. */
	public String getRedirectUri() {
		return redirectUri;
	}

	/** Returns the id token claim holding the username, empty for the subject. */
	public String getUsernameField() {
		// Callers must treat an empty value as the subject claim, not as a claim named "".
		return usernameField;
	}

	/** Returns whether unknown users are created at their first login. */
	public boolean getAutoCreateUsers() {
		return autoCreateUsers;
	}

	/** Returns the comma-separated groups of created users. */
	public String getNewUserGroup() {
		// The groups are one string and are not split here, so callers split on commas.
		return newUserGroup;
	}

	/** Returns whether a client secret is configured, i.e. the client is a confidential one. */
	public boolean hasClientSecret() {
		// The secret decides the client kind. An empty secret means a public client.
		return !StringUtils.isEmpty(clientSecret);
	}
}
