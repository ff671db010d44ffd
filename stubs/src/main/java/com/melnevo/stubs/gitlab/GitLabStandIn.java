package com.melnevo.stubs.gitlab;

import static com.melnevo.stubs.StandInHttpUtils.parseQuery;
import static com.melnevo.stubs.StandInHttpUtils.send;
import static com.melnevo.stubs.git.RepositoryLanguages.page;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.stubs.git.RepositoryLanguages;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a GitLab server's REST API (v4), which cannot be reached here. A JDK HTTP server on 127.0.0.1 that
 * keeps the projects and merge requests created through it. Each access token (sent as bearer token or
 * {@code PRIVATE-TOKEN}) is a user, who owns the projects it creates. {@code POST api/v4/projects} with
 * {@code name} and {@code import_url} (path or {@code file:} URL of a Git repository, read in place and answered as
 * the project's HTTP clone URL) creates a project; {@code GET api/v4/projects} (minimum access level, pages),
 * {@code GET api/v4/projects/<id>} with the caller's permissions and {@code GET api/v4/projects/<id>/languages}
 * (computed from the file extensions on the repository's default branch) read them;
 * {@code POST api/v4/projects/<id>/merge_requests} ({@code source_branch}, {@code target_branch}, {@code title})
 * opens a merge request and {@code GET api/v4/projects/<id>/merge_requests} (state, pages) lists them.
 */
public class GitLabStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	/** The projects by id. */
	private final Map<Long, Project> projects = new TreeMap<>();

	/** Starts the stand-in on the port (0: a free one). */
	public GitLabStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/api/v4/", this::handle);
		server.start();
	}

	/** Starts the stand-in on the port given as argument. */
	public static void main(String[] args) throws IOException {
		System.out.println("GitLab stand-in at " + new GitLabStandIn(Integer.parseInt(args[0])).getUrl());
	}

	/** Returns the server URL of the stand-in. */
	public String getUrl() {
		return "http://" + HOST + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** A project with its owner's token and merge requests. */
	private record Project(long id, String owner, Map<String, Object> fields, List<Map<String, Object>> mergeRequests) {
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String token = authorization != null && authorization.startsWith("Bearer ")
					? authorization.substring("Bearer ".length())
					: exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
			if (token == null) {
				send(exchange, 401, Map.of("message", "401 Unauthorized"));
				return;
			}
			String[] path = exchange.getRequestURI().getRawPath().substring("/api/v4/".length()).split("/");
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			boolean post = exchange.getRequestMethod().equals("POST");
			if (path.length == 1 && path[0].equals("projects")) {
				if (post) {
					send(exchange, 201, createProject(token, MAPPER.readValue(exchange.getRequestBody(), Map.class)));
				} else {
					int minimumLevel = Integer.parseInt(query.getOrDefault("min_access_level", "0"));
					send(exchange, 200, page(projects.values().stream()
							.filter(project -> accessLevel(project, token) >= Math.max(minimumLevel, 10))
							.map(Project::fields).toList(), query, 20));
				}
				return;
			}
			Project project = findProject(URLDecoder.decode(path[1], StandardCharsets.UTF_8));
			if (project == null || accessLevel(project, token) == 0) {
				send(exchange, 404, Map.of("message", "404 Project Not Found"));
			} else if (path.length == 2) {
				Map<String, Object> answer = new LinkedHashMap<>(project.fields());
				answer.put("permissions", Map.of("project_access", Map.of("access_level", accessLevel(project, token))));
				send(exchange, 200, answer);
			} else if (path[2].equals("languages")) {
				send(exchange, 200, computeLanguages(project));
			} else if (path[2].equals("merge_requests") && post) {
				send(exchange, 201, openMergeRequest(project, MAPPER.readValue(exchange.getRequestBody(), Map.class)));
			} else if (path[2].equals("merge_requests")) {
				String state = query.getOrDefault("state", "all");
				send(exchange, 200, page(project.mergeRequests().stream()
						.filter(mergeRequest -> state.equals("all") || state.equals(mergeRequest.get("state"))).toList(),
						query, 20));
			} else {
				send(exchange, 404, Map.of("message", "404 Not Found"));
			}
		} catch (Exception e) {
			send(exchange, 400, Map.of("message", String.valueOf(e.getMessage())));
		}
	}

	private Map<String, Object> createProject(String token, Map<?, ?> request) throws IOException {
		String name = (String) request.get("name");
		String importUrl = (String) request.get("import_url");
		long id = projects.size() + 1;
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("id", id);
		fields.put("name", name);
		fields.put("path_with_namespace", token + "/" + name);
		try (Git git = RepositoryLanguages.open(importUrl)) {
			fields.put("default_branch", git.getRepository().getBranch());
		}
		fields.put("http_url_to_repo", importUrl);
		fields.put("web_url", getUrl() + "/" + token + "/" + name);
		projects.put(id, new Project(id, token, fields, new ArrayList<>()));
		return fields;
	}

	private Project findProject(String idOrPath) {
		return projects.values().stream().filter(project -> idOrPath.equals(String.valueOf(project.id()))
				|| idOrPath.equals(project.fields().get("path_with_namespace"))).findFirst().orElse(null);
	}

	/** The owner has access level 50 (owner), everyone else none. */
	private static int accessLevel(Project project, String token) {
		return project.owner().equals(token) ? 50 : 0;
	}

	private static Map<String, Object> openMergeRequest(Project project, Map<?, ?> request) {
		Map<String, Object> mergeRequest = new LinkedHashMap<>();
		mergeRequest.put("iid", project.mergeRequests().size() + 1);
		mergeRequest.put("title", request.get("title"));
		mergeRequest.put("state", "opened");
		mergeRequest.put("source_branch", request.get("source_branch"));
		mergeRequest.put("target_branch", request.get("target_branch"));
		mergeRequest.put("source_project_id", project.id());
		mergeRequest.put("target_project_id", project.id());
		project.mergeRequests().add(mergeRequest);
		return mergeRequest;
	}

	/** Shares of the bytes of the files of each language on the default branch, in percent. */
	private static Map<String, Double> computeLanguages(Project project) throws IOException {
		Map<String, Long> bytes = RepositoryLanguages.countBytes((String) project.fields().get("http_url_to_repo"),
				(String) project.fields().get("default_branch"));
		long total = bytes.values().stream().mapToLong(Long::longValue).sum();
		Map<String, Double> shares = new LinkedHashMap<>();
		bytes.forEach((language, size) -> shares.put(language, Math.round(size * 10000.0 / total) / 100.0));
		return shares;
	}
}
