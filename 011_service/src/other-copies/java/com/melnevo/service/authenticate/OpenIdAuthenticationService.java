/*
 * Handles OpenID Connect for the server: it reads an issuer's endpoint configuration for
 * administrators, turns the provider's redirect with an authorization code into a login, and acts
 * on the provider's back-channel logout tokens. On login, `authenticate` resolves the connector
 * option, trades the code for tokens in `requestTokens` and reads the ID token's claims in
 * `getOrCreateAuthenticatedUser`. That method finds or creates the user and stores the subject,
 * session id, raw ID token and connector name in the `OpenIdSessionIndex`. `logoutOpenId` later
 * looks the user up in that same index by `sub` or `sid` to end the user's sessions, so logout
 * only finds users who logged in through this service.
 */
package com.melnevo.service.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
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
import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.distribution.IMessageBroker;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Handles redirections from the OpenID Connect authentication and performs a login. */
@Path("api/auth/openid")
public class OpenIdAuthenticationService extends SsoAuthenticationServiceBase {
	/**
	 * Passed to every REST client built here as its interaction logger, so calls to the provider
	 * show up in this class's log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The `grant_type` value sent to the token endpoint, for both clients with and without a
	 * secret.
	 */
	private static final String AUTHORIZATION_CODE_GRANT = "authorization_code";
	/**
	 * Shared by every logout request because it checks only time claims: `exp` and `iat` must be
	 * present, and `nbf` is checked if present, with the default clock skew. Audience and issuer
	 * depend on the connector option, so they are checked with a second verifier per request.
	 */
	private static final JwtClaimsVerifier LOGOUT_CLAIMS_VERIFIER = JwtClaimsVerifier.builder()
			.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
			.dryRun(true)
			.requireExpiration().notBeforeIfPresent().requireIssuedAt().build();

	@GET
	@Path("issuer-endpoints")
	@Operation(summary = "Retrieves OpenID endpoints", description = "Tries to retrieve all Melnevo-relevant endpoints from the issuer URL")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public IOpenIdRestClient.OpenIdEndpointInfo getOpenIdEndpoints(@QueryParam("issuer") String issuer) {
		try {
			// The client is rooted at the issuer URL the administrator typed in and sends no
			// credentials, because the configuration is read before any client id or secret
			// exists.
			IOpenIdRestClient rest = Retrofit.builder(issuer).withInteractionLogger(LOGGER).withNoAuthentication()
					.build().create(IOpenIdRestClient.class);
			return rest.getConfiguration();
		} catch (ServiceCallException e) {
			// Any failure of the call becomes a 500 whose message tells the administrator to enter
			// the endpoints by hand.
			throw new ServerErrorException("OpenID configuration could not be retrieved from " + issuer +
					". Please check that the URL is correct or define the endpoints manually.",
					Response.Status.INTERNAL_SERVER_ERROR, e);
		}
	}

	/**
	 * Handles the OpenID Connect logout, i.e., it logouts the user from the Melnevo as well.
	 */
	@POST
	@Path("logout")
	@Operation(summary = "Back channel logout for OpenID", description = "Logs out user from Melnevo. This request is expected to be sent by the OpenID connector when the user logs out from another service.", operationId = "openIdLogout")
	@RequiresNoLogin // This is expected to be called by the OpenID connect server directly on logout
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response logoutOpenId(@FormParam("logout_token") String logoutToken) {
		// A missing form field is answered with a 400 before any option or key lookup takes place.
		if (logoutToken == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Missing logout_token parameter.").build();
		}
		try {
			// A null server name lets the lookup choose the connector, as it does for
			// `authenticateWithoutServerName`. Logout therefore always checks tokens against that
			// single connector's keys, client id and issuer.
			OpenIdAuthenticationOption connectOption = AuthenticationToolUtils.determineConnectOption(
					ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), null, openGlobalIndex(ServerOptionIndex.class),
					OpenIdAuthenticationOption.class).getSecond();
			// The token is only acted on once its signature is verified with the keys of the OpenID provider
			if (StringUtils.isEmpty(connectOption.jwksUri)) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity("Logout failed: no JWKS URI configured to verify the logout token.").build();
			}
			// Only tokens signed with an algorithm from the signature family are accepted, using
			// keys fetched from the configured JWKS URL. `process` throws `BadJOSEException` or
			// `JOSEException` if the signature or the key lookup fails, and both end in the 400
			// below.
			DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
			processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE,
					JWKSourceBuilder.create(URI.create(connectOption.jwksUri).toURL()).build()));
			JWTClaimsSet claims = processor.process(SignedJWT.parse(logoutToken), null);
			// The claims are checked only after the signature check, so unsigned or forged tokens
			// never reach the claim checks or the index.
			LOGOUT_CLAIMS_VERIFIER.verify(claims);
			JwtClaimsVerifier.builder().dryRun(true).requireAudience(connectOption.clientId)
					.requireIssuer(connectOption.getIssuer()).build().verify(claims);

			String jwtSubject = claims.getStringClaim("sub");
			String jwtSessionId = claims.getStringClaim("sid");

			// `BadRequestException` is not among the caught types, so it reaches JAX-RS directly
			// and becomes a 400 with this message.
			if (StringUtils.isEmpty(jwtSubject) && StringUtils.isEmpty(jwtSessionId)) {
				throw new BadRequestException(
						"Logout failed: logout token does neither contain a `sub` Claim nor a `sid` Claim.");
			}
			OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);

			Optional<String> invalidatedUser = Optional.empty();

			// The subject is tried first. A token carrying both claims falls back to `sid` only
			// when no login was stored for its `sub`.
			if (!StringUtils.isEmpty(jwtSubject)) {
				invalidatedUser = openIdSessionIndex.getUserForSub(jwtSubject);
			}

			// Fall back to the session ID if no user was found for the subject
			if (invalidatedUser.isEmpty() && !StringUtils.isEmpty(jwtSessionId)) {
				invalidatedUser = openIdSessionIndex.getUserForSid(jwtSessionId);
			}
			if (invalidatedUser.isEmpty()) {
				// A valid token that matches no stored login still gets a 200, the same answer as
				// a successful logout.
				return Response.ok().build();
			}
			SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
			// Invalidates every session of the user
			UserUtils.invalidateUserSession(invalidatedUser.get(), sessionIndex, serviceInfo.getMessageBroker());
			// Deleting the stored login data afterwards means a repeated token for the same `sub`
			// or `sid` finds no user and lands in the empty-result branch above.
			openIdSessionIndex.removeDataByUsername(invalidatedUser.get());
			return Response.ok().build();
		} catch (ParseException | BadJOSEException | JOSEException | MalformedURLException | StorageException
				| AuthenticationToolException e) {
			// Parse, signature, key-URL, storage and connector-lookup failures all end in a 400
			// that carries the exception message.
			return Response.status(Response.Status.BAD_REQUEST).entity("Logout failed: " + e.getMessage()).build();
		}
	}

	@GET
	@Path("authenticate")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the first OpenID connector for the authentication.")
	@RequiresNoLogin // The user is not logged in yet
	public Response authenticateWithoutServerName(
			@Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state)
			throws StorageException, AuthenticationToolException {
		// Passing null makes `authenticate` pick the connector and fill in its name.
		return authenticate(null, code, state);
	}

	@GET
	@Path("authenticate/{serverName}")
	@Operation(summary = "Handles the redirection of the OpenID Connect authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist. Uses the OpenID connector with the specified name for the authentication.")
	@RequiresNoLogin // The user is not logged in yet
	public Response authenticate(
			@PathParam("serverName") String serverName,
			@Parameter(description = "The authentication code from OpenID.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to OpenID.") @QueryParam("state") String state)
			throws StorageException, AuthenticationToolException {
		// Determine OpenID authentication option to use
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// For a null server name, the pair's first element is the name of the chosen connector.
		// That name replaces the null so that the login data stored later records the connector
		// actually used.
		Pair<String, OpenIdAuthenticationOption> connectOptionWithName = AuthenticationToolUtils.determineConnectOption(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), serverName, optionIndex, OpenIdAuthenticationOption.class);
		if (serverName == null) {
			serverName = connectOptionWithName.getFirst();
		}
		OpenIdAuthenticationOption connectOption = connectOptionWithName.getSecond();
		// Request tokens for the user from OpenID provider
		try {
			// The code is exchanged before any claim is read. Failures of this call arrive as
			// `ServiceCallException` and lead to the `OpenIdServiceCallError` redirect.
			IOpenIdRestClient.TokenResponse tokenResponse = requestTokens(code, connectOption);
			Optional<User> userOptional = getOrCreateAuthenticatedUser(tokenResponse, connectOption,
					serviceInfo.getMessageBroker(), serverName);
			// An empty result covers three cases: no username claim, an unknown user with
			// auto-creation off, or an ID token without a value in the configured claim. The
			// browser is sent to an error page with a 302 rather than shown an error status.
			if (userOptional.isEmpty()) {
				throw new RedirectionException("Failed to login via OpenID Connect. User does not exist as a Melnevo User.",
						Response.Status.FOUND, buildErrorURI("OpenIdNoSuchMelnevoUser"));
			}
			// The `state` passed back by the provider decides where `buildSsoResponse` sends the
			// logged-in user.
			return buildSsoResponse(userOptional.get(), state);
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to communicate with the OpenID Connect service", e);
			// Communication failures and unreadable responses lead to different error codes,
			// `OpenIdServiceCallError` and `OpenIdSerializationError`. `StorageException` and
			// `AuthenticationToolException` are not caught and propagate to the caller.
			throw new RedirectionException(
					"Failed to login via OpenID Connect. Failed to communicate with the OpenID Connect service. Possible reasons are certification issues, incorrect client secret or that the service is not reachable.",
					Response.Status.FOUND, buildErrorURI("OpenIdServiceCallError"));
		} catch (IOException | ParseException | BadJWTException e) {
			LOGGER.error("Failed to process OpenID Connect response", e);
			throw new RedirectionException(
					"Failed to login via OpenID Connect. Response from the OpenID Connect service could not be processed. Possible reasons are incompatible settings, please check our documentation for details.",
					Response.Status.FOUND, buildErrorURI("OpenIdSerializationError"));
		}
	}

	private Optional<User> getOrCreateAuthenticatedUser(IOpenIdRestClient.TokenResponse tokenResponse,
														OpenIdAuthenticationOption connectOption,
														IMessageBroker messageBroker,
														String authenticatorName)
			throws StorageException, ParseException, BadJWTException, ServiceCallException {
		// The ID token comes straight from the token response; its claims are read with
		// `JWTParser` and then checked by the verifier below.
		JWTClaimsSet claims = JWTParser.parse(tokenResponse.idToken).getJWTClaimsSet();
		// Verify claims from the ID token
		JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.dryRun(true)
				.requireExpiration().notBeforeIfPresent().requireIssuedAt()
				.requireAudience(connectOption.clientId)
				.requireIssuer(connectOption.getIssuer())
				.requireSubject()
				.build()
				.verify(claims);
		// Get username from ID token
		String userName = claims.getSubject();
		// A configured username claim replaces the subject entirely. If the token lacks that
		// claim, the name becomes null and the login ends with an empty result even when `sub` is
		// set.
		if (!StringUtils.isEmpty(connectOption.getUsernameField())) {
			userName = claims.getStringClaim(connectOption.getUsernameField());
		}
		// Without a user name we cannot get the user from the index so we can stop here.
		if (userName == null) {
			return Optional.empty();
		}
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User melnevoUser = userIndex.getUser(userName);
		// If no user was found, auto create one if the option for that is enabled
		if (melnevoUser == null) {
			// Unknown users are refused unless the connector allows auto-creation.
			if (!connectOption.getAutoCreateUsers()) {
				return Optional.empty();
			}
			melnevoUser = createNewUser(userName, claims, connectOption, tokenResponse.accessToken);
		}
		// Both found and newly created users are written back through the message broker on every
		// login.
		userIndex.setUser(melnevoUser, messageBroker);
		// The stored login data holds the subject, the optional `sid`, the raw ID token and the
		// connector name. `logoutOpenId` later resolves users by exactly these `sub` and `sid`
		// values.
		String sid = claims.getStringClaim("sid"); // sid is optional
		OpenIdSessionIndex openIdSessionIndex = openGlobalIndex(OpenIdSessionIndex.class);
		openIdSessionIndex.storeLoginDataForUser(melnevoUser.getUsername(),
				new OpenIdSessionIndex.LoginData(claims.getSubject(), sid, tokenResponse.idToken, authenticatorName));
		return Optional.of(melnevoUser);
	}

	private @NonNull User createNewUser(String userName, JWTClaimsSet claims,
										OpenIdAuthenticationOption connectOption, String accessToken) throws StorageException, ServiceCallException, ParseException {
		// Useful information fields, if available
		String email = claims.getStringClaim("email");
		String firstName = claims.getStringClaim("given_name");
		String lastName = claims.getStringClaim("family_name");
		// UserInfo is only called when configured
		String userinfoEndpoint = connectOption.getUserinfoEndpoint();
		// The userinfo call happens only when an endpoint is configured. It authenticates with the
		// access token from the token response, and its answer is merged field by field with the
		// claim values through `isEmptyOrElse`.
		if (!StringUtils.isEmpty(userinfoEndpoint)) {
			IOpenIdRestClient client = Retrofit.builder(connectOption.getIssuer()).withInteractionLogger(LOGGER)
					.withBearerAuthentication(accessToken).create(IOpenIdRestClient.class);
			IOpenIdRestClient.UserInfo userInfo = client.getUserInfo(userinfoEndpoint);
			email = StringUtils.isEmptyOrElse(userInfo.email, email);
			firstName = StringUtils.isEmptyOrElse(userInfo.givenName, firstName);
			lastName = StringUtils.isEmptyOrElse(userInfo.familyName, lastName);
		}
		// `emptyIfNull` turns missing names and email into empty strings, so a user is created
		// even from a token carrying only the username.
		User user = new User(userName,
				StringUtils.emptyIfNull(firstName),
				StringUtils.emptyIfNull(lastName),
				StringUtils.emptyIfNull(email), "OpenID Connect");
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		// The option holds group names separated by commas; for example, "devs,qa" gives the list
		// ["devs", "qa"].
		List<String> groups = StringUtils.splitToList(connectOption.getNewUserGroup(), ",");
		// Group membership is set on the new user before the caller stores it with `setUser`.
		UserGroupUtils.addUserToGroups(user, groups, groupIndex);
		return user;
	}

	/** Requests tokens from the token endpoint of the OpenID provider. */
	private static IOpenIdRestClient.TokenResponse requestTokens(String authenticationCode,
																 OpenIdAuthenticationOption applicationDescription)
			throws ServiceCallException, IOException {
		// The client is rooted at the issuer. The token endpoint comes from the option and is
		// passed with each call, so it may lie on another host.
		IOpenIdRestClient client = Retrofit.builder(applicationDescription.getIssuer())
				.withNoAuthentication()
				.withInteractionLogger(LOGGER)
				.build()
				.create(IOpenIdRestClient.class);
		String tokenEndpoint = applicationDescription.getTokenEndpoint();
		String redirectUri = applicationDescription.getRedirectUri();
		String clientId = applicationDescription.clientId;

		// Public clients have no client secret, so the secret is omitted from the request.
		if (applicationDescription.hasClientSecret()) {
			return client.validateAndObtainTokens(tokenEndpoint, AUTHORIZATION_CODE_GRANT, redirectUri, clientId,
					applicationDescription.clientSecret, authenticationCode);
		}
		return client.validateAndObtainTokensPublicClient(tokenEndpoint, AUTHORIZATION_CODE_GRANT, redirectUri, clientId,
				authenticationCode);
	}
}
