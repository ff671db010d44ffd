package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.openid.OpenIdProviderStandIn;

/** Validates OpenID options against the provider stand-in, which has a confidential client only. */
class OpenIdConfigurationValidatorTest {

	private static OpenIdProviderStandIn provider;

	@BeforeAll
	static void startProvider() throws Exception {
		// No server runs in this class, so the back-channel logout URL names port 1.
		provider = new OpenIdProviderStandIn(0, "melnevo", "client-secret", "http://127.0.0.1:1/logout");
	}

	@AfterAll
	static void stopProvider() {
		provider.close();
	}

	/** Options matching the provider's discovery document and registered client pass. */
	@Test
	void matchingOptionsPass() {
		assertNull(OpenIdConfigurationValidator.validate(option(provider.getIssuer(), "client-secret")));
	}

	/** An endpoint other than the discovered one, or another issuer value, is reported. */
	@Test
	void mismatchWithDiscoveryIsReported() {
		OpenIdAuthenticationOption option = option(provider.getIssuer(), "client-secret");
		// Only the token endpoint differs from discovery, so the message must name that endpoint
		// alone.
		option.tokenEndpoint = provider.getIssuer() + "/oauth/token";
		assertEquals("Token endpoint mismatch: the provider's discovery endpoint reports \"" + provider.getIssuer()
				+ "/token\", but the configured value is \"" + provider.getIssuer() + "/oauth/token\".",
				OpenIdConfigurationValidator.validate(option));
		// A trailing slash makes a different issuer; option() strips it for the endpoints, so only
		// the issuer value differs.
		assertEquals("Issuer mismatch: the provider's discovery endpoint reports the issuer as \"" + provider.getIssuer()
				+ "\", but the configured value is \"" + provider.getIssuer() + "/\".",
				OpenIdConfigurationValidator.validate(option(provider.getIssuer() + "/", "client-secret")));
	}

	/** A wrong secret is refused by the token endpoint; without a secret, the provider lacks public client support. */
	@Test
	void clientProblemsAreReported() {
		assertEquals("Client credentials are invalid. The token endpoint returned 401 Unauthorized.",
				OpenIdConfigurationValidator.validate(option(provider.getIssuer(), "wrong-secret")));
		// An empty secret means a public client, which the provider's discovery document does not
		// advertise.
		assertEquals("Client secret is empty, but the provider does not advertise support for public clients",
				OpenIdConfigurationValidator.validate(option(provider.getIssuer(), "")));
	}

	/** A provider that cannot be reached is no definite problem, so the options pass. */
	@Test
	void unreachableProviderPasses() throws Exception {
		// A free port has nothing listening, so discovery fails to connect, and the validator must
		// return null.
		String issuer = "http://127.0.0.1:" + TestServer.freePort();
		OpenIdAuthenticationOption option = option(issuer, "client-secret");
		assertNull(OpenIdConfigurationValidator.validate(option));
	}

	/** Returns options of the client {@code melnevo} with the secret and the stand-in's endpoints below the issuer. */
	private static OpenIdAuthenticationOption option(String issuer, String clientSecret) {
		OpenIdAuthenticationOption option = new OpenIdAuthenticationOption();
		option.issuer = issuer;
		option.clientId = "melnevo";
		option.clientSecret = clientSecret;
		String base = issuer.endsWith("/") ? issuer.substring(0, issuer.length() - 1) : issuer;
		option.authorizationEndpoint = base + "/authorize";
		option.tokenEndpoint = base + "/token";
		return option;
	}
}
