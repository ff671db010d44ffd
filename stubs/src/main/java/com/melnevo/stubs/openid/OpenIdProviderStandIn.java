package com.melnevo.stubs.openid;

import static com.melnevo.stubs.StandInHttpUtils.parseQuery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an OpenID Connect provider (an identity server such as Keycloak or Entra ID) that users of the server
 * log in through. A JDK HTTP server on 127.0.0.1 with one registered confidential client; its issuer URL is
 * {@code http://127.0.0.1:<port>}. It serves the discovery document, an authorization endpoint whose login form signs
 * in whichever user name is entered (no password), a token endpoint (authorization code and client credentials
 * grants), user info and the key set (JWKS) of an RSA key it creates at start, which signs its id tokens. A
 * {@code POST logout} with a {@code username} ends that user's sessions at the provider and sends a signed logout
 * token for each to the client's back-channel logout URI.
 */
public class OpenIdProviderStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	/** How long the tokens it issues are valid. */
	private static final long TOKEN_LIFETIME_MILLIS = 300_000;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	private final String issuer;

	private final String clientId;

	private final String clientSecret;

	private final String backChannelLogoutUri;

	/** The key that signs the tokens. */
	private final RSAKey signingKey;

	/** The sign-ins by their authorization code, until it is exchanged. */
	private final Map<String, SignIn> codes = new ConcurrentHashMap<>();

	/** The sign-ins by the access tokens issued for them. */
	private final Map<String, SignIn> accessTokens = new ConcurrentHashMap<>();

	/** The sign-ins that have not been logged out, by session id. */
	private final Map<String, SignIn> sessions = new ConcurrentHashMap<>();

	/**
	 * Starts the provider on the port (0: a free one) with the client that may use it and the URI where the client
	 * receives back-channel logout tokens.
	 */
	public OpenIdProviderStandIn(int port, String clientId, String clientSecret, String backChannelLogoutUri)
			throws IOException, JOSEException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.backChannelLogoutUri = backChannelLogoutUri;
		signingKey = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		issuer = "http://" + HOST + ":" + server.getAddress().getPort();
		server.createContext("/.well-known/openid-configuration", exchange -> answer(exchange, 200, discovery()));
		server.createContext("/authorize", exchange -> answer(exchange, authorize(exchange)));
		server.createContext("/token", exchange -> answer(exchange, token(readForm(exchange))));
		server.createContext("/userinfo", exchange -> answer(exchange, userInfo(exchange)));
		server.createContext("/jwks", exchange -> answer(exchange, 200, new JWKSet(signingKey.toPublicJWK()).toString()));
		server.createContext("/logout", exchange -> answer(exchange, logout(readForm(exchange).get("username"))));
		// Requests are answered in parallel: the client fetches the key set while a logout waits for its answer.
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.start();
	}

	/** Starts the provider: arguments port, client id, client secret and back-channel logout URI of the client. */
	public static void main(String[] args) throws Exception {
		OpenIdProviderStandIn provider = new OpenIdProviderStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("OpenID provider stand-in, issuer " + provider.getIssuer());
	}

	/** Returns the issuer URL, which is also the base URL of its endpoints. */
	public String getIssuer() {
		return issuer;
	}

	/** Returns the discovery document. */
	private String discovery() throws IOException {
		Map<String, Object> document = new HashMap<>();
		document.put("issuer", issuer);
		document.put("authorization_endpoint", issuer + "/authorize");
		document.put("token_endpoint", issuer + "/token");
		document.put("userinfo_endpoint", issuer + "/userinfo");
		document.put("jwks_uri", issuer + "/jwks");
		document.put("response_types_supported", List.of("code"));
		document.put("subject_types_supported", List.of("public"));
		document.put("id_token_signing_alg_values_supported", List.of("RS256"));
		document.put("token_endpoint_auth_methods_supported", List.of("client_secret_post"));
		document.put("backchannel_logout_supported", true);
		return MAPPER.writeValueAsString(document);
	}

	/**
	 * Answers an authorization request of the client for a code: a GET with the login form, the POST of the form by
	 * signing the user in and sending the browser back to the redirect URI with a new code and the state.
	 */
	private Answer authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String redirectUri = query.get("redirect_uri");
		// Any redirect URI is accepted and later redirected to. An OpenID Connect provider only
		// redirects to URIs registered for the client.
		if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type"))
				|| redirectUri == null) {
			return new Answer(400, "Unknown client, no redirect URI or unsupported response type.");
		}
		if ("GET".equals(exchange.getRequestMethod())) {
			return new Answer(200, "<html><body><form method=\"post\">User name <input name=\"username\"> E-mail "
					+ "<input name=\"email\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
		}
		Map<String, String> form = readForm(exchange);
		String username = form.getOrDefault("username", "");
		if (username.isBlank()) {
			return new Answer(400, "No user name entered.");
		}
		SignIn signIn = new SignIn(username, UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString(),
				UUID.randomUUID().toString(), form.getOrDefault("email", ""), redirectUri);
		sessions.put(signIn.sid(), signIn);
		String code = UUID.randomUUID().toString();
		codes.put(code, signIn);
		String state = query.get("state");
		exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code="
				+ encode(code) + (state == null ? "" : "&state=" + encode(state)));
		return new Answer(302, "");
	}

	/** Answers a token request of the registered client: an authorization code or client credentials grant. */
	private Answer token(Map<String, String> form) throws IOException {
		if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
			return new Answer(401, "{\"error\":\"invalid_client\"}");
		}
		String accessToken = UUID.randomUUID().toString();
		Map<String, Object> response = new HashMap<>();
		response.put("access_token", accessToken);
		response.put("token_type", "Bearer");
		response.put("expires_in", TOKEN_LIFETIME_MILLIS / 1000);
		switch (form.getOrDefault("grant_type", "")) {
		case "client_credentials" -> {
			// The token grants nothing here, as the stand-in serves no resources for clients.
		}
		case "authorization_code" -> {
			SignIn signIn = codes.remove(form.getOrDefault("code", ""));
			if (signIn == null || !signIn.redirectUri().equals(form.get("redirect_uri"))) {
				return new Answer(400, "{\"error\":\"invalid_grant\"}");
			}
			accessTokens.put(accessToken, signIn);
			// The nonce of the authorization request is not kept, so the id token never carries
			// one. OpenID Connect puts it into the id token whenever the request sent one.
			JWTClaimsSet.Builder claims = claims(signIn).claim("preferred_username", signIn.username());
			if (!signIn.email().isEmpty()) {
				claims.claim("email", signIn.email());
			}
			response.put("id_token", sign(claims.build()));
		}
		default -> {
			return new Answer(400, "{\"error\":\"unsupported_grant_type\"}");
		}
		}
		return new Answer(200, MAPPER.writeValueAsString(response));
	}

	/** Answers the user info of the holder of an access token issued at a sign-in. */
	private Answer userInfo(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		SignIn signIn = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (signIn == null) {
			return new Answer(401, "{\"error\":\"invalid_token\"}");
		}
		Map<String, String> info = new HashMap<>(Map.of("sub", signIn.sub(), "preferred_username", signIn.username()));
		if (!signIn.email().isEmpty()) {
			info.put("email", signIn.email());
		}
		return new Answer(200, MAPPER.writeValueAsString(info));
	}

	/**
	 * Ends the sessions of the user and posts a logout token naming subject and session of each to the client's
	 * back-channel logout URI; answers with the status codes the client returned.
	 */
	private Answer logout(String username) throws IOException {
		List<Integer> statusCodes = new ArrayList<>();
		for (SignIn signIn : List.copyOf(sessions.values())) {
			if (!signIn.username().equals(username) || sessions.remove(signIn.sid()) == null) {
				continue;
			}
			String logoutToken = sign(claims(signIn).jwtID(UUID.randomUUID().toString())
					.claim("events", Map.of("http://schemas.openid.net/event/backchannel-logout", Map.of())).build());
			HttpRequest request = HttpRequest.newBuilder(URI.create(backChannelLogoutUri))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("logout_token=" + encode(logoutToken))).build();
			try (HttpClient client = HttpClient.newHttpClient()) {
				statusCodes.add(client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}
		return new Answer(200, MAPPER.writeValueAsString(Map.of("backChannelLogoutStatusCodes", statusCodes)));
	}

	/** Returns the claims that the id and logout tokens of the sign-in share. */
	private JWTClaimsSet.Builder claims(SignIn signIn) {
		long now = System.currentTimeMillis();
		return new JWTClaimsSet.Builder().issuer(issuer).audience(clientId).subject(signIn.sub())
				.claim("sid", signIn.sid()).issueTime(new Date(now)).expirationTime(new Date(now + TOKEN_LIFETIME_MILLIS));
	}

	/** Signs the claims with the provider's key. */
	private String sign(JWTClaimsSet claims) throws IOException {
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
				claims);
		try {
			jwt.sign(new RSASSASigner(signingKey));
		} catch (JOSEException e) {
			throw new IOException(e);
		}
		return jwt.serialize();
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		return parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		answer(exchange, new Answer(status, body));
	}

	private static void answer(HttpExchange exchange, Answer answer) throws IOException {
		byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.body().startsWith("{") ? "application/json"
				: answer.body().startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** A user signed in at the provider for the client, with a new session id. */
	private record SignIn(String username, String sub, String sid, String email, String redirectUri) {
	}

	/** Status code and body of an answer. */
	private record Answer(int status, String body) {
	}
}
