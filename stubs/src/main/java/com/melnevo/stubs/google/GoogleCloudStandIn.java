package com.melnevo.stubs.google;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Google Cloud services that the Cloud Logging appender ({@code com.melnevo.logging.google}) talks
 * to and that cannot be reached here: the OAuth 2.0 token endpoint ({@code POST token}, refresh-token grant of
 * application default user credentials), the metadata server of a GKE node ({@code GET computeMetadata/v1/...}) and the
 * Cloud Logging v2 API ({@code POST v2/entries:write}, bearer token required). A JDK HTTP server (in tests on
 * 127.0.0.1 with a free port); clients reach it through the system properties {@code com.melnevo.google.logging-api-url} and
 * {@code com.melnevo.google.metadata-url} and the {@code token_uri} of the credentials file. Started by hand
 * ({@link #main}), it listens on the given address and port and writes the credentials file into the given folder.
 */
public class GoogleCloudStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	private static final String METADATA_PREFIX = "/computeMetadata/v1/";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	/** Metadata values by their path below {@code computeMetadata/v1/}. */
	private final Map<String, String> metadata;

	/** The refresh token that the token endpoint accepts. */
	private final String refreshToken;

	private final Set<String> issuedAccessTokens = ConcurrentHashMap.newKeySet();

	/** The entries of each accepted entries:write request, in the order received. */
	private final List<List<JsonNode>> receivedBatches = new CopyOnWriteArrayList<>();

	/** Starts the stand-in serving the given metadata values and accepting the given refresh token. */
	public GoogleCloudStandIn(Map<String, String> metadata, String refreshToken) throws IOException {
		this(HOST, 0, metadata, refreshToken);
	}

	/** Starts the stand-in on the given address and port (0: a free one). */
	public GoogleCloudStandIn(String host, int port, Map<String, String> metadata, String refreshToken) throws IOException {
		this.metadata = Map.copyOf(metadata);
		this.refreshToken = refreshToken;
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/token", exchange -> answer(exchange, issueToken(exchange)));
		server.createContext(METADATA_PREFIX, exchange -> answer(exchange, readMetadata(exchange)));
		server.createContext("/v2/entries:write", exchange -> answer(exchange, writeEntries(exchange)));
		server.start();
	}

	/**
	 * Starts the stand-in by hand with the arguments address, port and folder: it serves the metadata of project
	 * {@code demo-project}, zone {@code europe-west3-a} and cluster {@code demo-cluster}, writes the credentials file
	 * {@code application_default_credentials.json} into the folder, prints what the server needs and then the message
	 * of each log entry it receives.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		String refreshToken = UUID.randomUUID().toString();
		GoogleCloudStandIn standIn = new GoogleCloudStandIn(args[0], Integer.parseInt(args[1]),
				Map.of("project/project-id", "demo-project", "instance/zone", "projects/0/zones/europe-west3-a",
						"instance/attributes/cluster-name", "demo-cluster"), refreshToken);
		Path credentials = Files.createDirectories(Path.of(args[2])).resolve("application_default_credentials.json")
				.toAbsolutePath();
		Files.writeString(credentials, MAPPER.writeValueAsString(Map.of("type", "authorized_user", "client_id",
				"melnevo", "client_secret", "secret", "refresh_token", refreshToken, "token_uri",
				standIn.getBaseUrl() + "token")));
		System.out.println("Google Cloud stand-in at " + standIn.getBaseUrl() + "\nGOOGLE_APPLICATION_CREDENTIALS="
				+ credentials + "\n-Dcom.melnevo.google.logging-api-url=" + standIn.getBaseUrl()
				+ " -Dcom.melnevo.google.metadata-url=" + standIn.getBaseUrl() + "computeMetadata/v1/");
		for (int printed = 0;; Thread.sleep(500)) {
			for (; printed < standIn.receivedBatches.size(); printed++) {
				standIn.receivedBatches.get(printed).forEach(entry -> System.out.println(
						entry.path("severity").asInt() + " " + entry.at("/jsonPayload/message").asText()));
			}
		}
	}

	/** Returns the base URL of the stand-in, ending with a slash. */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	/** Returns the entries of each accepted entries:write request. */
	public List<List<JsonNode>> getReceivedBatches() {
		return receivedBatches;
	}

	/** Answers a refresh-token grant with a new access token. */
	private Answer issueToken(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		// The client secret is never checked here; only a client id must be present. Google's
		// token endpoint authenticates the client as well.
		if (!"POST".equals(exchange.getRequestMethod()) || !"refresh_token".equals(form.get("grant_type"))
				|| !refreshToken.equals(form.get("refresh_token")) || form.get("client_id") == null) {
			return new Answer(400, "{\"error\":\"invalid_grant\"}");
		}
		String accessToken = UUID.randomUUID().toString();
		issuedAccessTokens.add(accessToken);
		return new Answer(200, "{\"access_token\":\"" + accessToken + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
	}

	/** Answers a metadata value as text; like the real server only to requests with the Metadata-Flavor header. */
	private Answer readMetadata(HttpExchange exchange) {
		if (!"Google".equals(exchange.getRequestHeaders().getFirst("Metadata-Flavor"))) {
			return new Answer(403, "Missing Metadata-Flavor:Google header.");
		}
		String value = metadata.get(exchange.getRequestURI().getPath().substring(METADATA_PREFIX.length()));
		return value == null ? new Answer(404, "Not Found") : new Answer(200, value);
	}

	/** Accepts a batch of log entries from a holder of an issued token, each with a log name and a resource. */
	private Answer writeEntries(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !issuedAccessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			return new Answer(401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
		}
		JsonNode entries = MAPPER.readTree(exchange.getRequestBody()).path("entries");
		List<JsonNode> batch = new ArrayList<>();
		entries.forEach(batch::add);
		// Here every entry must carry its own logName and resource. The Cloud Logging API also
		// takes them from the top level of the request, as defaults for the entries.
		if (!"POST".equals(exchange.getRequestMethod()) || batch.isEmpty() || batch.stream().anyMatch(
				entry -> !entry.path("logName").asText().matches("projects/[^/]+/logs/.+") || !entry.has("resource"))) {
			return new Answer(400, "{\"error\":{\"code\":400,\"status\":\"INVALID_ARGUMENT\"}}");
		}
		receivedBatches.add(batch);
		return new Answer(200, "{}");
	}

	private static void answer(HttpExchange exchange, Answer answer) throws IOException {
		byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				answer.body().startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer.status(), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Status code and body of an answer. */
	private record Answer(int status, String body) {
	}
}
