/*
 * Serves the OpenID Connect endpoints: authorization-code login, back-channel logout and a lookup
 * of an issuer's endpoints. Login exchanges the code for tokens and checks the ID token. When a
 * JWKS URI is configured, the signature is first verified against keys cached per URI. It then
 * finds or creates the user and stores the user together with a session link. The
 * OpenIdSessionIndex entries written at login are what logout later resolves `sub` or `sid`
 * against to invalidate a session. Login failures become 302 redirects carrying an error code;
 * logout failures become 400 responses.
 */
package com.melnevo.service.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.JwtClaimsVerifier;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdSessionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.Serial;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Processes OpenID authentication requests. */
@Path("api/auth/openid")
public class OpenIdAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";

	private static final String OIDC_LOGIN_ERROR_MESSAGE = "Failed to login via OpenID Connect. Please check the server logs or contact your administrator.";

	/**
	 * One JWK source per JWKS URI string, shared by all instances and requests so key sets fetched
	 * from an issuer are reused; entries are removed only by clearJwksSourceCache, so a changed
	 * URI adds a new entry rather than replacing the old one.
	 */
	private static final ConcurrentHashMap<String, JWKSource<SecurityContext>> JWKS_SOURCE_CACHE = new ConcurrentHashMap<>();

	/**
	 * Empties the static key-source cache so a test does not reuse sources built by an earlier
	 * test.
	 */
	@TestOnly
	static void clearJwksSourceCache() {
		JWKS_SOURCE_CACHE.clear();
	}

	@GET
	@Path("issuer-endpoints")
	@Operation(summary = "Retrieves OpenID endpoints", description = "Tries to retrieve all Melnevo-relevant endpoints from the issuer URL.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public IOpenIdRestClient.OpenIdEndpointInfo getOpenIdEndpoints(@QueryParam("issuer") String issuer) {
		try {
			return Retrofit.builder(issuer)
					.withInteractionLogger(LOGGER)
					.withNoAuthentication()
					.build()
					.create(IOpenIdRestClient.class)
					.getConfiguration();
		} catch (ServiceCallException ex) {
			throw new ServerErrorException(
					"OpenID configuration could not be retrieved from " + issuer + ". Please check that the URL is correct or define the endpoints manually.",
					Response.Status.INTERNAL_SERVER_ERROR, ex);
		}
	}

	/**
	 * Back-Channel Logout handler. Issuers may send {@code logout_token} parameter to this endpoint, when the user has
	 * logged out from any service. The user matching the subject or session ID passed in the token has their session
	 * invalidated and must log in again the next time they request any resource from Melnevo.
	 */
	@POST
	@Path("logout")
	@Operation(summary = "Back channel logout for OpenID", description = "Logs out user from Melnevo. This request is expected to be sent by the OpenID connector when the user logs out from another service.", operationId = "openIdLogout")
	@RequiresNoLogin
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response logoutOpenId(@FormParam("logout_token") String logoutToken) {
		// A request without the form field gets a 400 before any index is opened.
		if (logoutToken == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Missing logout_token parameter.").build();
		}

		try {
			ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
			// With a null server name, determineConnectOption chooses the connector itself; only
			// the option half of the returned pair is used here.
			OpenIdAuthenticationOption connectOption = AuthenticationToolUtils
					.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), null, optionIndex,
							OpenIdAuthenticationOption.class)
					.getSecond();

			// Null means no JWKS URI is set; unlike login, which then falls back to plain parsing,
			// logout answers 400 rather than act on an unverified token.
			JWTClaimsSet claims = verifyJwtSignature(logoutToken, connectOption);
			if (claims == null) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity("Logout failed: no JWKS URI configured to verify the logout token.").build();
			}

			// Audience must equal the connector's client ID and issuer the configured issuer;
			// expiration and issued-at are required, while not-before is checked only when
			// present.
			JwtClaimsVerifier.builder()
					.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
					.dryRun(true)
					.requireExpiration()
					.notBeforeIfPresent()
					.requireIssuedAt()
					.requireAudience(connectOption.clientId)
					.requireIssuer(connectOption.getIssuer())
					.build()
					.verify(claims);

			String jwtSubject = claims.getStringClaim("sub");
			String jwtSessionId = claims.getStringClaim("sid");

			// At least one identifier is needed to find a session; BadRequestException is not in
			// the catch list below, so it leaves the method and JAX-RS turns it into a 400.
			if (StringUtils.isEmpty(jwtSubject) && StringUtils.isEmpty(jwtSessionId)) {
				throw new BadRequestException(
						"Logout failed: logout token does neither contain a `sub` Claim nor a `sid` Claim.");
			}

			OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
			Optional<String> invalidatedUser = Optional.empty();
			// The subject is tried first and the session ID only when the subject is missing or
			// unmapped; for example, an unknown `sub` combined with a `sid` stored at an earlier
			// login still finds the user.
			if (!StringUtils.isEmpty(jwtSubject)) {
				invalidatedUser = openIdSessionIndex.getUserForSub(jwtSubject);
			}
			if (invalidatedUser.isEmpty() && !StringUtils.isEmpty(jwtSessionId)) {
				invalidatedUser = openIdSessionIndex.getUserForSid(jwtSessionId);
			}
			// An unknown subject or session is answered with 200 as well, so the issuer sees the
			// same result whether or not a Melnevo session existed.
			if (invalidatedUser.isEmpty()) {
				return Response.ok().build();
			}

			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
			UserUtils.invalidateUserSession(invalidatedUser.get(), sessionIndex, serviceInfo.getMessageBroker());

			// we no longer need this link after the user was logged out
			openIdSessionIndex.removeDataByUsername(invalidatedUser.get());

			return Response.ok().build();
		} catch (ParseException | BadJOSEException | JOSEException | MalformedURLException | StorageException
				| AuthenticationToolException ex) {
			// Parse, signature, key-source, storage and connector-lookup failures all become a 400
			// carrying the exception message.
			return Response.status(Response.Status.BAD_REQUEST).entity("Logout failed: " + ex.getMessage()).build();
		}
	}

	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the first OpenID connector for the authentication.")
	@RequiresNoLogin
	public Response authenticateWithoutServerName(
			@Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state)
			throws StorageException, AuthenticationToolException {
		// Passes a null server name so that authenticate lets determineConnectOption choose the
		// connector.
		return authenticate(null, code, state);
	}

	@GET
	@Path("authenticate/{serverName}")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the OpenID connector with the specified name for the authentication.")
	@RequiresNoLogin
	public Response authenticate(
			@PathParam("serverName") String serverName,
			@Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state)
			throws StorageException, AuthenticationToolException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		Pair<String, OpenIdAuthenticationOption> connectOptionWithName = AuthenticationToolUtils
				.determineConnectOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), serverName, optionIndex,
						OpenIdAuthenticationOption.class);
		// The name chosen for a null input is kept so the login record stores the connector that
		// actually handled the login.
		if (serverName == null) {
			serverName = connectOptionWithName.getFirst();
		}
		OpenIdAuthenticationOption connectOption = connectOptionWithName.getSecond();

		// Each failure kind maps to its own error code in the redirect. The
		// JwtSignatureValidationException catch must come before the BadJWTException one because
		// it is a subclass. RedirectionException is rethrown so the "OpenIdMelnevoUser" redirect
		// built inside the try is not turned into a generic error by the final catch.
		try {
			IOpenIdRestClient.TokenResponse tokenResponse = requestTokens(code, connectOption);

			Optional<User> userOptional = getOrCreateAuthenticatedUser(tokenResponse, connectOption,
					serviceInfo.getMessageBroker(), serverName);
			// Empty when the token lacks the configured username claim, or when the user is
			// unknown and auto-creation is off.
			if (userOptional.isEmpty()) {
				LOGGER.warn(
						"OIDC login denied for issuer '{}' (server name: '{}', auto-create users: {}): no matching Melnevo user found",
						connectOption.getIssuer(), serverName, connectOption.getAutoCreateUsers());
				throw new RedirectionException(
						"Failed to login via OpenID Connect. Please check your configuration or contact your administrator.",
						302, buildErrorURI("OpenIdMelnevoUser"));
			}
			return buildSsoResponse(userOptional.get(), state);
		} catch (JwtSignatureValidationException e) {
			LOGGER.error(
					"OIDC login failed for issuer '{}': JWT signature validation failed. Verify the configured JWKS URI.",
					connectOption.getIssuer(), e);
			throw new RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302,
					buildErrorURI("OpenIdJwtValidationError"));
		} catch (ServiceCallException e) {
			LOGGER.error("OIDC login failed for issuer '{}': communication with the OpenID Connect service failed.",
					connectOption.getIssuer(), e);
			throw new RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302,
					buildErrorURI("OpenIdServiceCallError"));
		} catch (IOException | ParseException | BadJWTException e) {
			LOGGER.error(
					"OIDC login failed for issuer '{}': response from the OpenID Connect service could not be processed.",
					connectOption.getIssuer(), e);
			throw new RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302,
					buildErrorURI("OpenIdSerializationError"));
		} catch (RedirectionException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("OIDC login failed for issuer '{}': unexpected error.",
					connectOption.getIssuer(), e);
			throw new RedirectionException(OIDC_LOGIN_ERROR_MESSAGE, 302,
					buildErrorURI("OpenIdSerializationError"));
		}
	}

	/**
	 * Runs the login steps in order: verify and check the ID token, derive the username, find or
	 * create the user, then persist the user and the session link. An empty result at any step
	 * means a denied login, not an error.
	 */
	private Optional<User> getOrCreateAuthenticatedUser(IOpenIdRestClient.TokenResponse tokenResponse,
			OpenIdAuthenticationOption connectOption, IMessageBroker messageBroker, String authenticatorName)
			throws StorageException, ServiceCallException, ParseException, BadJWTException {
		JWTClaimsSet claims = verifySignatureAndExtractClaims(tokenResponse, connectOption);

		String userName = extractUsername(claims, connectOption);
		if (userName == null) {
			return Optional.empty();
		}

		Optional<User> userOpt = resolveUser(userName, claims, connectOption, tokenResponse);
		if (userOpt.isEmpty()) {
			return Optional.empty();
		}
		User melnevoUser = userOpt.get();
		recordUserLogin(melnevoUser, claims, tokenResponse, messageBroker, authenticatorName);

		return Optional.of(melnevoUser);
	}

	private static JWTClaimsSet verifySignatureAndExtractClaims(IOpenIdRestClient.TokenResponse tokenResponse,
			OpenIdAuthenticationOption connectOption) throws ParseException, BadJWTException {
		JWTClaimsSet claims;
		try {
			// With no JWKS URI the token is only parsed, so its claims are used without a
			// signature check; the claim checks below apply either way.
			JWTClaimsSet verifiedClaims = verifyJwtSignature(tokenResponse.idToken, connectOption);
			claims = verifiedClaims != null ? verifiedClaims : JWTParser.parse(tokenResponse.idToken).getJWTClaimsSet();
		} catch (BadJOSEException | JOSEException | MalformedURLException e) {
			// Wrapped in a distinct BadJWTException subclass so authenticate can report key and
			// signature problems separately from other token errors.
			throw new JwtSignatureValidationException("JWT signature validation failed", e);
		}

		JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.dryRun(true)
				.requireExpiration()
				.notBeforeIfPresent()
				.requireIssuedAt()
				.requireAudience(connectOption.clientId)
				.requireIssuer(connectOption.getIssuer())
				.requireSubject()
				.build()
				.verify(claims);

		return claims;
	}

	private static String extractUsername(JWTClaimsSet claims, OpenIdAuthenticationOption connectOption)
			throws ParseException {
		String userName = claims.getSubject();
		// A configured username field replaces the subject. For example, field
		// `preferred_username` with value `alice` logs in as alice, while a token without that
		// claim yields null and a denied login.
		if (!StringUtils.isEmpty(connectOption.getUsernameField())) {
			userName = claims.getStringClaim(connectOption.getUsernameField());
		}
		return userName;
	}

	private Optional<User> resolveUser(String userName, JWTClaimsSet claims,
			OpenIdAuthenticationOption connectOption, IOpenIdRestClient.TokenResponse tokenResponse)
			throws StorageException, ServiceCallException, ParseException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// A null user means the name is unknown, which leads to either creation or denial below.
		User melnevoUser = userIndex.getUser(userName);

		if (melnevoUser == null) {
			// Unknown users are only created when the connector allows it. Otherwise an empty
			// result makes authenticate redirect to the "OpenIdMelnevoUser" error.
			if (!connectOption.getAutoCreateUsers()) {
				return Optional.empty();
			}
			// The created user is not stored here; recordUserLogin persists it in the same way as
			// an existing user.
			melnevoUser = createNewUser(userName, claims, connectOption, tokenResponse.accessToken);
		}
		return Optional.of(melnevoUser);
	}

	private void recordUserLogin(User melnevoUser, JWTClaimsSet claims,
			IOpenIdRestClient.TokenResponse tokenResponse, IMessageBroker messageBroker, String authenticatorName)
			throws StorageException, ParseException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// Every login writes the user back, which is also how a user built in createNewUser is
		// first stored.
		userIndex.setUser(melnevoUser, messageBroker);

		String sid = claims.getStringClaim("sid");
		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		// Keyed by username, the subject and session ID stored here are what logoutOpenId later
		// resolves; `sid` is null when the token carries no such claim.
		openIdSessionIndex.storeLoginDataForUser(melnevoUser.getUsername(),
				new OpenIdSessionIndex.LoginData(claims.getSubject(), sid, tokenResponse.idToken, authenticatorName));
	}

	private @NonNull User createNewUser(String userName, JWTClaimsSet claims,
			OpenIdAuthenticationOption connectOption, String accessToken)
			throws StorageException, ServiceCallException, ParseException {
		// ID-token claims give the starting profile values, each possibly null.
		String email = claims.getStringClaim("email");
		String firstName = claims.getStringClaim("given_name");
		String lastName = claims.getStringClaim("family_name");

		String userinfoEndpoint = connectOption.getUserinfoEndpoint();
		// The issuer is asked only when a userinfo endpoint is configured, using the access token
		// as bearer; its fields are then combined with the claim values through isEmptyOrElse.
		if (!StringUtils.isEmpty(userinfoEndpoint)) {
			IOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer())
					.withInteractionLogger(LOGGER)
					.withBearerAuthentication(accessToken)
					.create(IOpenIdRestClient.class);
			IOpenIdRestClient.UserInfo userInfo = client.getUserInfo(userinfoEndpoint);
			email = StringUtils.isEmptyOrElse(userInfo.email, email);
			firstName = StringUtils.isEmptyOrElse(userInfo.givenName, firstName);
			lastName = StringUtils.isEmptyOrElse(userInfo.familyName, lastName);
		}

		// Missing names or email become empty strings, and the source label marks the account as
		// created through OpenID Connect.
		User user = new User(userName, StringUtils.emptyIfNull(firstName),
				StringUtils.emptyIfNull(lastName), StringUtils.emptyIfNull(email),
				"OpenID Connect");
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		// The configured group setting is split at commas; for example, `dev,qa` yields two groups
		// that the new user joins.
		List<String> groups = StringUtils.splitToList(connectOption.getNewUserGroup(), ",");

		UserGroupUtils.addUserToGroups(user, groups, groupIndex);

		return user;
	}

	/**
	 * Exchanges the authorization code for tokens at the connector's token endpoint, using the
	 * authorization_code grant.
	 */
	private static IOpenIdRestClient.TokenResponse requestTokens(String authenticationCode,
			OpenIdAuthenticationOption applicationDescription) throws ServiceCallException, IOException {
		IOpenIdRestClient client = Retrofit.builder(applicationDescription.getIssuer())
				.withNoAuthentication()
				.withInteractionLogger(LOGGER)
				.build()
				.create(IOpenIdRestClient.class);
		String tokenEndpoint = applicationDescription.getTokenEndpoint();
		String redirectUri = applicationDescription.getRedirectUri();
		String clientId = applicationDescription.clientId;

		// Confidential clients send their secret with the exchange; clients without one use the
		// public-client call, which sends only the client ID, redirect URI and code.
		if (applicationDescription.hasClientSecret()) {
			return client.validateAndObtainTokens(tokenEndpoint, AUTHORIZATION_CODE_GRANT, redirectUri,
					clientId, applicationDescription.clientSecret, authenticationCode);
		} else {
			return client.validateAndObtainTokensPublicClient(tokenEndpoint, AUTHORIZATION_CODE_GRANT,
					redirectUri, clientId, authenticationCode);
		}
	}

	@VisibleForTesting
	static @Nullable JWTClaimsSet verifyJwtSignature(String idToken, OpenIdAuthenticationOption option)
			throws ParseException, JOSEException, BadJOSEException, MalformedURLException {
		// Returning null instead of throwing lets each caller decide: login then parses the token
		// unverified, while logout rejects it.
		if (StringUtils.isEmpty(option.jwksUri)) {
			LOGGER.debug("No JWKS URI configured, skipping JWT signature validation.");
			return null;
		}

		// The key source is built once per URI and then reused; a URL that cannot be formed
		// surfaces as MalformedURLException from the builder.
		JWKSource<SecurityContext> keySource = CollectionUtils.computeIfAbsentWithException(JWKS_SOURCE_CACHE,
				option.jwksUri, jwksUri -> JWKSourceBuilder.create(URI.create(jwksUri).toURL()).build());
		return verifyJwtSignature(idToken, keySource);
	}

	@VisibleForTesting
	static JWTClaimsSet verifyJwtSignature(String idToken, JWKSource<SecurityContext> keySource)
			throws ParseException, JOSEException, BadJOSEException {
		// A token that is not a signed JWT fails here with ParseException, which logout turns into
		// a 400 and login into the serialization-error redirect.
		SignedJWT signedJWT = SignedJWT.parse(idToken);
		DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
		// Accepts any algorithm of the signature family, picks the key matching the token header
		// from the JWK source, and returns the claims only when the signature checks out.
		processor.setJWSKeySelector(
				new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, keySource));
		return processor.process(signedJWT, null);
	}

	/**
	 * Extends BadJWTException so it fits the existing throws clauses up to authenticate, which
	 * catches it ahead of other token errors.
	 */
	private static class JwtSignatureValidationException extends BadJWTException {
		@Serial
		private static final long serialVersionUID = -1661424856263394124L;

		JwtSignatureValidationException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
