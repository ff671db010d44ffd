package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;

/** The single sign-on (SSO) providers users can log in through, each configured by a server multi-option. */
public enum ESsoAuthenticatorType {

	/** An OpenID Connect provider, configured by {@link OpenIdAuthenticationOption}s. */
	OPENID_CONNECT(OpenIdAuthenticationOption.OPTION_ID);

	/** The id of the server option whose entries (one per named server) configure the provider. */
	private final String optionId;

	ESsoAuthenticatorType(String optionId) {
		this.optionId = optionId;
	}

	/** Returns the id of the server option whose entries configure the provider. */
	public String getOptionId() {
		// Adding a provider means adding a constant with the id of the server option that
		// configures it.
		return optionId;
	}
}
