package com.melnevo.stubs.polarion;

import static com.melnevo.stubs.StandInHttpUtils.parseQuery;
import static com.melnevo.stubs.StandInHttpUtils.send;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the REST API (v1, JSON:API) of a Polarion ALM server, which cannot be had here. A JDK HTTP server on
 * 127.0.0.1 that keeps the work items of its projects in memory, read from a JSON file at start: per project id its
 * work item types ({@code "types"}: type id to name) and work items ({@code "workItems"}: each with {@code id},
 * {@code attributes} (with {@code type}, {@code title}, ...), {@code links} ({@code role}, {@code target} id) and
 * {@code testSteps} (the cell texts of each step)). Requests need the bearer token it was started with. It answers
 * {@code GET polarion/rest/v1/projects/<project>/workitems} (paged by {@code page[size]} and {@code page[number]},
 * with the linked work items as relationships), {@code GET …/workitems/<id>/teststeps}, {@code PATCH
 * …/workitems/<id>} (sets the attributes of the body, the work item's {@code updated} becomes now) and {@code GET
 * …/projects/<project>/enumerations/~/workitem-type/~} (the types).
 */
public class PolarionStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	private static final String API = "/polarion/rest/v1/projects/";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	/** The token that requests must bear. */
	private final String token;

	/** The projects by id, as read from the file and changed since. */
	private final Map<String, ObjectNode> projects = new HashMap<>();

	/** Starts the stand-in on the port (0: a free one) with the projects of the JSON file. */
	public PolarionStandIn(int port, String token, Path projectsFile) throws IOException {
		this.token = token;
		String now = Instant.now().toString();
		MAPPER.readTree(projectsFile.toFile()).properties().forEach(project -> {
			for (JsonNode item : project.getValue().path("workItems")) {
				ObjectNode attributes = (ObjectNode) item.get("attributes");
				if (!attributes.has("updated")) {
					attributes.put("updated", now);
				}
			}
			projects.put(project.getKey(), (ObjectNode) project.getValue());
		});
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in: port, token and the JSON file of the projects. */
	public static void main(String[] args) throws IOException {
		PolarionStandIn standIn = new PolarionStandIn(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
		System.out.println("Polarion stand-in at " + standIn.getUrl());
	}

	/** Returns the URL of the server. */
	public String getUrl() {
		return "http://" + HOST + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, error(401, "Missing or wrong access token"));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
			ObjectNode project = parts.length > 1 ? projects.get(parts[0]) : null;
			if (project == null) {
				send(exchange, 404, error(404, "Not found: " + path));
				return;
			}
			String method = exchange.getRequestMethod();
			if (method.equals("GET") && path.endsWith("/enumerations/~/workitem-type/~")) {
				sendTypes(exchange, parts[0], project);
			} else if (method.equals("GET") && parts.length == 2 && parts[1].equals("workitems")) {
				sendWorkItems(exchange, parts[0], project);
			} else if (parts.length >= 3 && parts[1].equals("workitems") && findItem(project, parts[2]) != null) {
				ObjectNode item = findItem(project, parts[2]);
				if (method.equals("GET") && parts.length == 4 && parts[3].equals("teststeps")) {
					sendTestSteps(exchange, parts[0], item);
				} else if (method.equals("PATCH") && parts.length == 3) {
					JsonNode body = MAPPER.readTree(exchange.getRequestBody());
					ObjectNode attributes = (ObjectNode) item.get("attributes");
					attributes.setAll((ObjectNode) body.path("data").path("attributes"));
					attributes.put("updated", Instant.now().toString());
					exchange.sendResponseHeaders(204, -1);
				} else {
					send(exchange, 405, error(405, "Not supported: " + method + " " + path));
				}
			} else {
				send(exchange, 404, error(404, "Not found: " + path));
			}
		}
	}

	/** Returns the work item with the id, or null. */
	private static ObjectNode findItem(ObjectNode project, String id) {
		for (JsonNode item : project.path("workItems")) {
			if (item.path("id").asText().equals(id)) {
				return (ObjectNode) item;
			}
		}
		return null;
	}

	/** Sends a page of the project's work items. */
	private static void sendWorkItems(HttpExchange exchange, String projectId, ObjectNode project) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int size = Integer.parseInt(query.getOrDefault("page[size]", "100"));
		int number = Integer.parseInt(query.getOrDefault("page[number]", "1"));
		List<JsonNode> items = new ArrayList<>();
		project.path("workItems").forEach(items::add);
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode data = answer.putArray("data");
		for (JsonNode item : items.subList(Math.min(items.size(), (number - 1) * size),
				Math.min(items.size(), number * size))) {
			String id = projectId + "/" + item.path("id").asText();
			ObjectNode resource = data.addObject().put("type", "workitems").put("id", id);
			resource.set("attributes", item.get("attributes"));
			ArrayNode links = resource.putObject("relationships").putObject("linkedWorkItems").putArray("data");
			for (JsonNode link : item.path("links")) {
				links.addObject().put("type", "linkedworkitems").put("id", id + "/" + link.path("role").asText()
						+ "/" + projectId + "/" + link.path("target").asText());
			}
		}
		answer.putObject("meta").put("totalCount", items.size());
		if (number * size < items.size()) {
			answer.putObject("links").put("next", API + projectId + "/workitems?page[size]=" + size + "&page[number]="
					+ (number + 1));
		}
		send(exchange, 200, answer);
	}

	/** Sends the test steps of the work item. */
	private static void sendTestSteps(HttpExchange exchange, String projectId, ObjectNode item) throws IOException {
		ObjectNode answer = MAPPER.createObjectNode();
		ArrayNode data = answer.putArray("data");
		int index = 1;
		for (JsonNode step : item.path("testSteps")) {
			ObjectNode attributes = data.addObject().put("type", "teststeps")
					.put("id", projectId + "/" + item.path("id").asText() + "/" + index)
					.putObject("attributes").put("index", String.valueOf(index++));
			attributes.putArray("keys").add("step").add("expectedResult");
			ArrayNode values = attributes.putArray("values");
			step.forEach(cell -> values.addObject().put("type", "text/html").put("value", cell.asText()));
		}
		send(exchange, 200, answer);
	}

	/** Sends the work item types of the project as enumeration. */
	private static void sendTypes(HttpExchange exchange, String projectId, ObjectNode project) throws IOException {
		ObjectNode answer = MAPPER.createObjectNode();
		ObjectNode data = answer.putObject("data").put("type", "enumerations")
				.put("id", projectId + "/~/workitem-type/~");
		ArrayNode options = data.putObject("attributes").putArray("options");
		project.path("types").properties()
				.forEach(type -> options.addObject().put("id", type.getKey()).put("name", type.getValue().asText()));
		send(exchange, 200, answer);
	}

	/** Returns a JSON:API error document. */
	private static ObjectNode error(int status, String detail) {
		ObjectNode answer = MAPPER.createObjectNode();
		answer.putArray("errors").addObject().put("status", String.valueOf(status)).put("detail", detail);
		return answer;
	}
}
