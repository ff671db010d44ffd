package com.melnevo.service.authenticate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.rest.client.Retrofit;

import java.util.Optional;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Performs a live (synchronous) validation of an OpenID Connect configuration against the OpenID
 * Provider. Only definite problems result in a failing validation, uncertain problems pass
 * silently.
 */
public class OpenIdConfigurationValidator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Applied as the read timeout, so an unresponsive provider cannot stall validation
	 * indefinitely.
	 */
	private static final int VALIDATION_TIMEOUT_SECONDS = 5;
	private static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";

	/** OAuth2 error code returned by the token endpoint when the requested grant type is not supported. */
	private static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";

	/** OAuth2 error code returned by the token endpoint when client authentication failed. */
	private static final String ERROR_INVALID_CLIENT = "invalid_client";

	/**
	 * A single shared mapper is used only for readTree and is never reconfigured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private OpenIdConfigurationValidator() {
		// static helper class
	}

	/**
	 * Runs all validation checks against the given configuration and returns the first failure, or
	 * {@code null} if no problem was definitively detected.
	 */
	public static @Nullable String validate(OpenIdAuthenticationOption option) {
		IOpenIdRestClient client = Retrofit.builder(option.getIssuer())
				.withNoAuthentication()
				.withReadTimeout(VALIDATION_TIMEOUT_SECONDS)
				.withInteractionLogger(LOGGER)
				.build()
				.create(IOpenIdRestClient.class);

		IOpenIdRestClient.OpenIdEndpointInfo discoveryInfo;
		try {
			discoveryInfo = client.getConfiguration();
		} catch (ServiceCallException e) {
			// SSL problems are definite and fail validation at once. Any other discovery failure
			// is inconclusive, so the remaining checks run without discovery data.
			Optional<String> sslFailure = getSslError(e);
			if (sslFailure.isPresent()) {
				return sslFailure.get();
			}
			// Discovery endpoint unreachable: continue with the remaining checks
			LOGGER.debug("OIDC discovery endpoint not reachable, skipping discovery validation. Cause: {}",
					e.getMessage());
			discoveryInfo = null;
		}

		if (discoveryInfo != null) {
			String endpointError = validateEndpointsAgainstDiscovery(option, discoveryInfo);
			if (endpointError != null) {
				return endpointError;
			}
		}

		// Runs even when discovery failed. With null discovery data the check passes.
		String publicClientError = validatePublicClientSupport(discoveryInfo, option);
		if (publicClientError != null) {
			return publicClientError;
		}

		return validateCredentials(client, option);
	}

	/**
	 * Public clients (those without a client secret) require the provider to advertise support for
	 * the authentication method {@code "none"} at its token endpoint. The check is skipped for
	 * clients with a secret and if there is no discovery document.
	 */
	private static @Nullable String validatePublicClientSupport(
			IOpenIdRestClient.@Nullable OpenIdEndpointInfo discoveryInfo, OpenIdAuthenticationOption option) {
		if (option.hasClientSecret() || discoveryInfo == null) {
			return null;
		}
		if (!discoveryInfo.supportsPublicClients()) {
			return "Client secret is empty, but the provider does not advertise support for public clients";
		}
		return null;
	}

	private static @Nullable String validateCredentials(IOpenIdRestClient client, OpenIdAuthenticationOption option) {
		if (!option.hasClientSecret()) {
			// No secret configured: nothing to verify against the provider.
			return null;
		}
		try {
			// Requests a client_credentials token as a probe. Success proves the provider accepts
			// the id and secret.
			client.requestClientCredentialsToken(option.getTokenEndpoint(), CLIENT_CREDENTIALS_GRANT, option.clientId,
					option.clientSecret);
			// The provider granted a token, so the credentials are valid.
			return null;
		} catch (ServiceCallException e) {
			return handleCredentialFailure(e);
		}
	}

	private static @Nullable String handleCredentialFailure(ServiceCallException e) {
		Optional<String> sslFailure = getSslError(e);
		if (sslFailure.isPresent()) {
			return sslFailure.get();
		}
		int status = e.getStatusCode();
		// Only 401 and a 400 with error invalid_client are definite. Any other 400 error code
		// falls through to the inconclusive path.
		if (status == 401) {
			return "Client credentials are invalid. The token endpoint returned 401 Unauthorized.";
		}
		if (status == 400) {
			String errorCode = parseOAuthErrorCode(e.getResponseBody());
			if (ERROR_INVALID_CLIENT.equals(errorCode)) {
				return "Client credentials are invalid. The token endpoint returned \"" + ERROR_INVALID_CLIENT + "\".";
			}
			if (ERROR_UNSUPPORTED_GRANT_TYPE.equals(errorCode)) {
				// The provider does not support the client_credentials grant, so the credentials
				// cannot be verified. Pass silently.
				LOGGER.debug(
						"Provider does not support client_credentials grant, skipping credential verification.");
				return null;
			}
		}
		// Some other ambiguous failure (5xx, network issue, unparseable body): inconclusive, pass silently
		LOGGER.debug("Credential verification inconclusive, skipping. Status: {}, Cause: {}", status, e.getMessage());
		return null;
	}

	/** Extracts the {@code error} field of an OAuth2 error response body, or {@code null} if it cannot be determined. */
	private static @Nullable String parseOAuthErrorCode(@Nullable String responseBody) {
		if (StringUtils.isEmpty(responseBody)) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(responseBody);
			JsonNode errorNode = node.get("error");
			// A body that is valid JSON but has no textual error field, such as an array or a
			// numeric error, yields null.
			return errorNode != null && errorNode.isTextual() ? errorNode.asText() : null;
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	/**
	 * Checks the configured issuer, authorization endpoint and token endpoint against the
	 * provider's discovery response and returns the first missing value or mismatch, or
	 * {@code null} if all match.
	 */
	private static @Nullable String validateEndpointsAgainstDiscovery(OpenIdAuthenticationOption option,
																	  IOpenIdRestClient.OpenIdEndpointInfo discovery) {
		// A discovery document without a required field is treated as a definite failure, not as
		// inconclusive.
		if (discovery.issuer == null) {
			return "The discovery endpoint did not return an issuer. " +
					"The provider's configuration may be invalid.";
		}
		if (!discovery.issuer.equals(option.getIssuer())) {
			return "Issuer mismatch: the provider's discovery endpoint reports the issuer as \"" + discovery.issuer +
					"\", but the configured value is \"" + option.getIssuer() + "\".";
		}
		if (discovery.authorizationEndpoint == null) {
			return "The discovery endpoint did not return an authorization endpoint. " +
					"The provider's configuration may be invalid.";
		}
		if (!discovery.authorizationEndpoint.equals(option.getAuthorizationEndpoint())) {
			return "Authorization endpoint mismatch: the provider's discovery endpoint reports \"" +
					discovery.authorizationEndpoint + "\", but the configured value is \"" +
					option.getAuthorizationEndpoint() + "\".";
		}
		if (discovery.tokenEndpoint == null) {
			return "The discovery endpoint did not return a token endpoint. " +
					"The provider's configuration may be invalid.";
		}
		if (!discovery.tokenEndpoint.equals(option.getTokenEndpoint())) {
			return "Token endpoint mismatch: the provider's discovery endpoint reports \"" +
					discovery.tokenEndpoint + "\", but the configured value is \"" +
					option.getTokenEndpoint() + "\".";
		}
		return null;
	}

	/**
	 * Walks the cause chain because the SSLException usually arrives wrapped. The loop ends when
	 * getCause returns null, which also happens for a self-referencing cause.
	 */
	private static Optional<String> getSslError(Throwable e) {
		Throwable current = e;
		while (current != null) {
			if (current instanceof SSLException) {
				return Optional.of("SSL error when connecting to the OpenID provider: " + current.getMessage()
						+ ". Please check that the provider's certificate is trusted by the Melnevo server's JVM.");
			}
			current = current.getCause();
		}
		return Optional.empty();
	}
}
