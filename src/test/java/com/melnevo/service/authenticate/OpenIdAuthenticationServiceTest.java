package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.openid.OpenIdProviderStandIn;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

/** Signs users in through the OpenID provider stand-in at the started server, and out through the back channel. */
class OpenIdAuthenticationServiceTest {

	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private static OpenIdProviderStandIn provider;

	private static TestServer server;

	private static String baseUrl;

	/** The route called after the sign-in, which needs a permission that new users get through their group. */
	private static String route;

	/** Starts the provider and the server with it as the OpenID server {@code idp}; new users join {@code sso}. */
	@BeforeAll
	static void start() throws Exception {
		// The port is chosen before anything starts because the provider's back-channel logout URL
		// must point at this server's logout route.
		int port = TestServer.freePort();
		baseUrl = "http://127.0.0.1:" + port;
		provider = new OpenIdProviderStandIn(0, "melnevo", "client-secret", baseUrl + "/api/auth/openid/logout");
		// The issuer is read back from the provider rather than built from the port, since the
		// provider is created with port 0.
		String issuer = provider.getIssuer();
		// The issuer is URL-encoded because it carries ':' and '/' and is passed as a query
		// parameter.
		route = "/api/auth/openid/issuer-endpoints?issuer=" + URLEncoder.encode(issuer, StandardCharsets.UTF_8);
		// The permission goes to the group principal before any user exists; users created at
		// sign-in get it only through membership in "sso", which must match
		// openid.idp.new-user-groups below.
		INDEX_LAYER.openGlobalIndex(PermissionIndex.class).grantGlobalPermissions(PermissionIndex.groupPrincipal("sso"),
				EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
		Properties settings = new Properties();
		settings.setProperty("server.port", String.valueOf(port));
		settings.setProperty("openid.idp.issuer", issuer);
		settings.setProperty("openid.idp.client-id", "melnevo");
		settings.setProperty("openid.idp.client-secret", "client-secret");
		settings.setProperty("openid.idp.authorization-endpoint", issuer + "/authorize");
		settings.setProperty("openid.idp.token-endpoint", issuer + "/token");
		settings.setProperty("openid.idp.userinfo-endpoint", issuer + "/userinfo");
		settings.setProperty("openid.idp.jwks-uri", issuer + "/jwks");
		// The last path segment is the option name "idp" used in every openid.idp.* key;
		// codeNeverIssuedIsRefused calls this same callback path.
		settings.setProperty("openid.idp.redirect-uri", baseUrl + "/api/auth/openid/authenticate/idp");
		settings.setProperty("openid.idp.username-claim", "preferred_username");
		settings.setProperty("openid.idp.auto-create-users", "true");
		settings.setProperty("openid.idp.new-user-groups", "sso");
		// The server is started last, so it starts with the grant already in the index.
		server = TestServer.start(INDEX_LAYER, "admin-key", settings);
	}

	@AfterAll
	static void stop() throws Exception {
		server.server().stopServer();
		provider.close();
	}

	/**
	 * A browser is sent to the provider with the route as state, signs in there and comes back with the code; the
	 * server creates the user in the configured group and sends the browser on to the route with a session.
	 */
	@Test
	void signInOpensSessionForRoute() throws Exception {
		String session = signIn("carol");
		assertEquals(200, send(get(route).header("Cookie", session)).statusCode());
		// Appending a character gives an unknown session id, so a 401 here shows the cookie value
		// itself is checked.
		assertEquals(401, send(get(route).header("Cookie", session + "x")).statusCode());
		assertEquals(Set.of("sso"), INDEX_LAYER.openGlobalIndex(UserGroupIndex.class).getGroupNamesOfUser("carol"));
	}

	/**
	 * A logout token signed with another key is refused and leaves the session; the provider's back-channel logout
	 * ends it.
	 */
	@Test
	void backChannelLogoutEndsSessionOnlyWithProviderToken() throws Exception {
		String session = signIn("dave");
		// The key "other" is generated here, so the provider never signed with it.
		RSAKey otherKey = new RSAKeyGenerator(2048).keyID("other").generate();
		// Issuer, audience, subject and lifetime are those of a valid token for dave, so the
		// signing key is what differs.
		SignedJWT forged = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("other").build(),
				new JWTClaimsSet.Builder().issuer(provider.getIssuer()).audience("melnevo").subject(
						subjectOf("dave")).issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000))
						.build());
		forged.sign(new RSASSASigner(otherKey));
		assertEquals(400, send(post(baseUrl + "/api/auth/openid/logout", "logout_token=" + forged.serialize()))
				.statusCode());
		// The refused token must leave dave's session open.
		assertEquals(200, send(get(route).header("Cookie", session)).statusCode());

		// The provider reports the status of each back-channel call it made; a single 200 means
		// the server's logout route accepted the provider's token.
		HttpResponse<String> logout = send(post(provider.getIssuer() + "/logout", "username=dave"));
		assertEquals("{\"backChannelLogoutStatusCodes\":[200]}", logout.body());
		assertEquals(401, send(get(route).header("Cookie", session)).statusCode());
	}

	/** A code the provider never issued sends the browser to the login error page without a session. */
	@Test
	void codeNeverIssuedIsRefused() throws Exception {
		// The state "x" names no route; the unknown code alone must send the browser to the error
		// page.
		HttpResponse<String> callback = send(get("/api/auth/openid/authenticate/idp?code=never-issued&state=x"));
		assertEquals(302, callback.statusCode());
		assertEquals(baseUrl + "/login?error=OpenIdServiceCallError", callback.headers().firstValue("Location").get());
		assertTrue(callback.headers().firstValue("Set-Cookie").isEmpty());
	}

	/** Follows the sign-in of the user as a browser would, starting at the route; returns the session cookie. */
	private static String signIn(String username) throws Exception {
		// The Accept header asks for HTML as a browser does; for it the server is expected to
		// answer with a 303 to the provider.
		HttpResponse<String> toProvider = send(get(route).header("Accept", "text/html,*/*;q=0.8"));
		assertEquals(303, toProvider.statusCode());
		String authorizationUrl = toProvider.headers().firstValue("Location").get();
		assertTrue(authorizationUrl.startsWith(provider.getIssuer() + "/authorize?"), authorizationUrl);
		// Posting the username signs in at the provider, whose Location is this server's callback
		// with code and state.
		HttpResponse<String> back = send(post(authorizationUrl, "username=" + username));
		// The Location is an absolute URL, so it is not passed through get(), which prepends
		// baseUrl.
		HttpResponse<String> callback = send(HttpRequest.newBuilder(URI.create(back.headers().firstValue("Location")
				.get())));
		assertEquals(302, callback.statusCode());
		// The route was sent as state, so the callback must send the browser back to it.
		assertEquals(baseUrl + route, callback.headers().firstValue("Location").get());
		// Only "name=value" before the first ';' is kept, dropping cookie attributes, so the
		// result can be sent as a Cookie header.
		return callback.headers().firstValue("Set-Cookie").get().split(";")[0];
	}

	/** Returns the subject the provider gives the user. */
	private static String subjectOf(String username) {
		// A name-based UUID from the UTF-8 bytes, so the same username always gives the same
		// subject.
		return UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static HttpRequest.Builder get(String path) {
		return HttpRequest.newBuilder(URI.create(baseUrl + path));
	}

	/**
	 * The form string is sent as given; callers must encode values themselves, and the usernames
	 * used here need no encoding.
	 */
	private static HttpRequest.Builder post(String url, String form) {
		return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form));
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
