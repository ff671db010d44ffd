package com.melnevo.stubs.github;

import static com.melnevo.stubs.StandInHttpUtils.parseQuery;
import static com.melnevo.stubs.StandInHttpUtils.send;
import static com.melnevo.stubs.git.RepositoryLanguages.page;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.stubs.git.RepositoryLanguages;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the REST API of a GitHub Enterprise Server ({@code <server>/api/v3/}) with one GitHub App, which
 * cannot be reached here. A JDK HTTP server on 127.0.0.1 that creates the app's RSA key at start and writes its private
 * key (PKCS#8 PEM) to a file; it keeps what requests create. Repositories: {@code POST orgs/<org>/repos} with
 * {@code name} and {@code clone_url} (path or {@code file:} URL of a Git repository, read in place), added to an
 * installation of the app with {@code PUT user/installations/<id>/repositories/<repository id>}; collaborators
 * ({@code PUT repos/<owner>/<name>/collaborators/<user>}), branch protection ({@code PUT
 * repos/<owner>/<name>/branches/<branch>/protection}) and pull requests ({@code POST repos/<owner>/<name>/pulls} with
 * {@code title}, {@code head}, {@code base} and, unlike GitHub, the author's login {@code user} and the logins of
 * {@code assignees} and {@code reviewers}). The app (a JSON web token it signed, issuer its id) lists its
 * installations and creates installation access tokens; with such a token an installation lists its repositories
 * and reads a repository, its languages (bytes per file extension on the default branch), branches, pull requests
 * and collaborators, and creates check runs ({@code POST repos/<owner>/<name>/check-runs}), which {@code GET
 * repos/<owner>/<name>/commits/<sha>/check-runs} lists with any token. With {@link #deliverWebhooks} it posts the app's signed
 * webhook events for each pull request opened and repository added to an installation.
 */
public class GitHubStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	private final String appId;

	private final RSAPublicKey appKey;

	/** The repositories by full name. */
	private final Map<String, Map<String, Object>> repositories = new TreeMap<>();

	/** The full names of the repositories of each installation by its id. */
	private final Map<Long, Set<String>> installations = new TreeMap<>();

	/** The installation ids by access token. */
	private final Map<String, Long> tokens = new HashMap<>();

	/** The collaborators, protected branches and pull requests of each repository by full name. */
	private final Map<String, Set<String>> collaborators = new HashMap<>();

	private final Map<String, Set<String>> protectedBranches = new HashMap<>();

	private final Map<String, List<Map<String, Object>>> pullRequests = new HashMap<>();

	/** The check runs of each repository by full name. */
	private final Map<String, List<Map<String, Object>>> checkRuns = new HashMap<>();

	/** Delivers the webhook events, one after the other, outside the request that causes them. */
	private final ExecutorService webhookDeliveries = Executors.newSingleThreadExecutor();

	/** The URL the app's webhook events are posted to ({@code null}: none) and the secret they are signed with. */
	private String webhookUrl;

	private String webhookSecret;

	/** Starts the stand-in on the port (0: a free one) for the app, writing its private key to the file. */
	public GitHubStandIn(int port, String appId, Path privateKeyFile) throws IOException, NoSuchAlgorithmException {
		this.appId = appId;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		appKey = (RSAPublicKey) keyPair.getPublic();
		Files.writeString(privateKeyFile, "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(keyPair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/api/v3/", this::handle);
		server.start();
	}

	/**
	 * Starts the stand-in: port, app id, the file to write the app's private key to and optionally the webhook URL
	 * and secret.
	 */
	public static void main(String[] args) throws Exception {
		GitHubStandIn standIn = new GitHubStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
		if (args.length > 4) {
			standIn.deliverWebhooks(args[3], args[4]);
		}
		System.out.println("GitHub stand-in at " + standIn.getUrl());
	}

	/**
	 * Posts the app's webhook events from now on to the URL, signed ({@code X-Hub-Signature-256}) with the secret:
	 * a {@code pull_request} event ({@code opened}) for each pull request opened and an
	 * {@code installation_repositories} event ({@code added}) for each repository added to an installation.
	 */
	public synchronized void deliverWebhooks(String url, String secret) {
		webhookUrl = url;
		webhookSecret = secret;
	}

	/** Returns the server URL of the stand-in. */
	public String getUrl() {
		return "http://" + HOST + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		webhookDeliveries.shutdownNow();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null) {
				send(exchange, 401, Map.of("message", "Requires authentication"));
				return;
			}
			String credential = authorization.replaceFirst("^(Bearer|token) ", "");
			String path = exchange.getRequestURI().getRawPath().substring("/api/v3/".length());
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			String[] parts = path.split("/");
			if (path.startsWith("app/")) {
				handleApp(exchange, credential, parts);
			} else if (method.equals("POST") && parts[0].equals("orgs")) {
				send(exchange, 201, createRepository(parts[1], MAPPER.readValue(exchange.getRequestBody(), Map.class)));
			} else if (method.equals("PUT") && parts[0].equals("user")) {
				String repository = repositories.values().stream().filter(entry -> entry.get("id").toString().equals(parts[4]))
						.map(entry -> (String) entry.get("full_name")).findFirst().orElseThrow();
				installations.computeIfAbsent(Long.parseLong(parts[2]), id -> new HashSet<>()).add(repository);
				if (webhookUrl != null) {
					deliver(webhookUrl, webhookSecret, "installation_repositories", MAPPER.writeValueAsBytes(Map.of(
							"action", "added", "installation", Map.of("id", Long.parseLong(parts[2]), "app_id", appId),
							"repositories_added", List.of(Map.of("full_name", repository)))));
				}
				send(exchange, 204, null);
			} else if (path.equals("installation/repositories")) {
				List<Map<String, Object>> reached = installations.getOrDefault(tokens.get(credential), Set.of()).stream()
						.map(repositories::get).toList();
				send(exchange, 200, Map.of("total_count", reached.size(), "repositories", page(reached, query, 30)));
			} else if (parts[0].equals("repos") && parts.length >= 3) {
				handleRepository(exchange, credential, parts[1] + "/" + parts[2], parts, query);
			} else {
				send(exchange, 404, Map.of("message", "Not Found"));
			}
		} catch (Exception e) {
			send(exchange, 400, Map.of("message", String.valueOf(e.getMessage())));
		}
	}

	/** Answers the app's calls, which need a JSON web token that the app's key signed. */
	private void handleApp(HttpExchange exchange, String jwt, String[] parts) throws Exception {
		SignedJWT token = SignedJWT.parse(jwt);
		if (!token.verify(new RSASSAVerifier(appKey)) || !appId.equals(token.getJWTClaimsSet().getIssuer())
				|| token.getJWTClaimsSet().getExpirationTime().toInstant().isBefore(Instant.now())) {
			send(exchange, 401, Map.of("message", "A JSON web token could not be decoded"));
		} else if (parts.length == 2) {
			send(exchange, 200, installations.keySet().stream().map(id -> Map.of("id", id, "app_id", appId)).toList());
		} else if (installations.containsKey(Long.parseLong(parts[2]))) {
			String accessToken = "ghs_" + UUID.randomUUID().toString().replace("-", "");
			tokens.put(accessToken, Long.parseLong(parts[2]));
			send(exchange, 201, Map.of("token", accessToken, "expires_at", Instant.now().plusSeconds(3600).toString()));
		} else {
			send(exchange, 404, Map.of("message", "Not Found"));
		}
	}

	private Map<String, Object> createRepository(String owner, Map<?, ?> request) throws IOException {
		String name = (String) request.get("name");
		String cloneUrl = (String) request.get("clone_url");
		Map<String, Object> repository = new LinkedHashMap<>();
		repository.put("id", repositories.size() + 1);
		repository.put("name", name);
		repository.put("full_name", owner + "/" + name);
		repository.put("owner", Map.of("login", owner));
		repository.put("clone_url", cloneUrl);
		repository.put("html_url", getUrl() + "/" + owner + "/" + name);
		try (Git git = RepositoryLanguages.open(cloneUrl)) {
			repository.put("default_branch", git.getRepository().getBranch());
		}
		repositories.put(owner + "/" + name, repository);
		return repository;
	}

	/**
	 * Answers the calls on a repository: the setup calls with any token, the reading calls with the access token of
	 * an installation that reaches it.
	 */
	private void handleRepository(HttpExchange exchange, String credential, String name, String[] parts,
			Map<String, String> query) throws Exception {
		Map<String, Object> repository = repositories.get(name);
		String method = exchange.getRequestMethod();
		String kind = parts.length > 3 ? parts[3] : "";
		if (repository == null || ((method.equals("GET") && !kind.equals("commits") || kind.equals("check-runs"))
				&& !installations.getOrDefault(tokens.get(credential), Set.of()).contains(name))) {
			send(exchange, 404, Map.of("message", "Not Found"));
		} else if (kind.equals("collaborators")) {
			boolean known = collaborators.computeIfAbsent(name, key -> new HashSet<>()).contains(parts[4]);
			if (method.equals("PUT")) {
				collaborators.get(name).add(parts[4]);
			}
			send(exchange, method.equals("PUT") || known ? 204 : 404, null);
		} else if (kind.equals("branches") && method.equals("PUT")) {
			protectedBranches.computeIfAbsent(name, key -> new HashSet<>())
					.add(String.join("/", List.of(parts).subList(4, parts.length - 1)));
			send(exchange, 200, Map.of());
		} else if (kind.equals("branches")) {
			List<Map<String, Object>> branches = new ArrayList<>();
			try (Git git = RepositoryLanguages.open((String) repository.get("clone_url"))) {
				for (Ref ref : git.branchList().call()) {
					String branch = ref.getName().substring("refs/heads/".length());
					branches.add(Map.of("name", branch, "protected",
							protectedBranches.getOrDefault(name, Set.of()).contains(branch)));
				}
			}
			send(exchange, 200, page(branches, query, 30));
		} else if (kind.equals("pulls") && parts.length > 4) {
			send(exchange, 200, pullRequests.getOrDefault(name, List.of()).get(Integer.parseInt(parts[4]) - 1));
		} else if (kind.equals("check-runs")) {
			Map<String, Object> checkRun = new LinkedHashMap<>(MAPPER.readValue(exchange.getRequestBody(), Map.class));
			List<Map<String, Object>> repositoryCheckRuns = checkRuns.computeIfAbsent(name, key -> new ArrayList<>());
			checkRun.put("id", repositoryCheckRuns.size() + 1);
			repositoryCheckRuns.add(checkRun);
			send(exchange, 201, checkRun);
		} else if (kind.equals("commits") && parts.length > 5) {
			List<Map<String, Object>> commitCheckRuns = checkRuns.getOrDefault(name, List.of()).stream()
					.filter(checkRun -> parts[4].equals(checkRun.get("head_sha"))).toList();
			send(exchange, 200, Map.of("total_count", commitCheckRuns.size(), "check_runs", commitCheckRuns));
		} else if (kind.equals("pulls") && method.equals("POST")) {
			send(exchange, 201, openPullRequest(repository, MAPPER.readValue(exchange.getRequestBody(), Map.class)));
		} else if (kind.equals("pulls")) {
			String state = query.getOrDefault("state", "open");
			send(exchange, 200, page(pullRequests.getOrDefault(name, List.of()).stream()
					.filter(pullRequest -> state.equals("all") || state.equals(pullRequest.get("state"))).toList(),
					query, 30));
		} else if (kind.equals("languages")) {
			send(exchange, 200, RepositoryLanguages.countBytes((String) repository.get("clone_url"),
					(String) repository.get("default_branch")));
		} else {
			send(exchange, 200, repository);
		}
	}

	private Map<String, Object> openPullRequest(Map<String, Object> repository, Map<?, ?> request) throws Exception {
		String name = (String) repository.get("full_name");
		List<Map<String, Object>> repositoryPullRequests = pullRequests.computeIfAbsent(name, key -> new ArrayList<>());
		Map<String, Object> pullRequest = new LinkedHashMap<>();
		pullRequest.put("number", repositoryPullRequests.size() + 1);
		pullRequest.put("title", request.get("title"));
		pullRequest.put("state", "open");
		pullRequest.put("user", Map.of("login", request.get("user") == null ? "octocat" : request.get("user")));
		for (String role : List.of("assignees", "reviewers")) {
			List<?> logins = request.get(role) == null ? List.of() : (List<?>) request.get(role);
			pullRequest.put(role.equals("assignees") ? role : "requested_reviewers",
					logins.stream().map(login -> Map.of("login", login)).toList());
		}
		pullRequest.put("updated_at", Instant.now().toString());
		try (Git git = RepositoryLanguages.open((String) repository.get("clone_url"))) {
			for (String side : List.of("head", "base")) {
				String branch = (String) request.get(side);
				pullRequest.put(side, Map.of("ref", branch, "sha", git.getRepository().resolve(branch).name(), "repo",
						Map.of("full_name", name)));
			}
		}
		repositoryPullRequests.add(pullRequest);
		if (webhookUrl != null) {
			Map<String, Object> event = Map.of("action", "opened", "number", pullRequest.get("number"), "pull_request",
					pullRequest, "repository", repository);
			deliver(webhookUrl, webhookSecret, "pull_request", MAPPER.writeValueAsBytes(event));
		}
		return pullRequest;
	}

	/** Posts the event to the URL (later, in the delivery thread), signed with the secret. */
	private void deliver(String url, String secret, String event, byte[] payload) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.header("X-GitHub-Event", event).header("X-GitHub-Hook-Installation-Target-ID", appId)
				.header("X-Hub-Signature-256", "sha256=" + HexFormat.of().formatHex(mac.doFinal(payload)))
				.POST(HttpRequest.BodyPublishers.ofByteArray(payload)).build();
		webhookDeliveries.submit(() -> HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()));
	}
}
