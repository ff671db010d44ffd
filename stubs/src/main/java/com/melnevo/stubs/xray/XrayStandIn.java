package com.melnevo.stubs.xray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stands in for a JFrog platform (Artifactory with Xray), which is not to be had here. An HTTP server on 127.0.0.1
 * that keeps builds (name, number, start time, VCS revisions, dependencies), the issues of its vulnerability database
 * (issue id, type, severity, description, affected components) and ignore rules. Requests need the access token it
 * was started with as bearer token. It answers:
 * <ul>
 * <li>{@code GET artifactory/api/build}, {@code GET artifactory/api/build/<name>} and
 * {@code GET artifactory/api/build/<name>/<number>}: the builds, the runs of a build and the build info of a run;</li>
 * <li>{@code POST xray/api/v1/violations} with {@code filters.resources.builds}: a violation for each issue that
 * affects dependencies of the builds, naming the affected dependencies that no ignore rule matches;</li>
 * <li>{@code POST xray/api/v1/ignore_rules}: keeps the rule and answers 201 with the reason phrase
 * {@code successfully added ignore rule with id: <id>}, as Xray reports the id; {@code DELETE
 * xray/api/v1/ignore_rules/<id>} deletes it (404 if unknown).</li>
 * </ul>
 * Its data is a JSON object {@code {"builds": [{"name", "number", "started", "revisions": [], "dependencies": []}],
 * "issues": [{"issue_id", "type", "severity", "description", "components": []}]}}.
 */
public class XrayStandIn implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ServerSocket serverSocket;

	private final String token;

	private final JsonNode data;

	/** The ignore rules by id. */
	private final Map<String, JsonNode> ignoreRules = new LinkedHashMap<>();

	private final AtomicInteger nextRuleId = new AtomicInteger(1);

	/** Starts the stand-in on the port (0: a free one) with the access token over the data. */
	public XrayStandIn(int port, String token, JsonNode data) throws IOException {
		this.token = token;
		this.data = data;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::accept, "xray-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts the stand-in: port, access token and the file with its data. */
	public static void main(String[] args) throws IOException, InterruptedException {
		new XrayStandIn(Integer.parseInt(args[0]), args[1], MAPPER.readTree(Path.of(args[2]).toFile()));
		System.out.println("JFrog Xray stand-in at http://127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	/** Returns the URL of the stand-in. */
	public String getUrl() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort();
	}

	/** Returns the ignore rules by id. */
	public synchronized Map<String, JsonNode> getIgnoreRules() {
		return new LinkedHashMap<>(ignoreRules);
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				handle(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// The connection or the server socket is closed.
			}
		}
	}

	/** Reads one request and writes its answer; the connection is closed afterwards. */
	private void handle(InputStream input, OutputStream output) throws IOException {
		String[] requestLine = readLine(input).split(" ");
		Map<String, String> headers = new LinkedHashMap<>();
		for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		byte[] body = input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String path = requestLine[1].split("\\?")[0];
		Answer answer;
		// Only the exact bearer token is accepted; anything else gets 401, unlike Artifactory,
		// which also accepts basic authentication.
		if (!("Bearer " + token).equals(headers.get("authorization"))) {
			answer = new Answer(401, "Unauthorized", "{}");
		} else {
			answer = answer(requestLine[0], path.substring(1), body);
		}
		byte[] content = answer.body().getBytes(StandardCharsets.UTF_8);
		// Connection: close with one request per socket, unlike a real JFrog server, which keeps
		// HTTP/1.1 connections alive.
		output.write(("HTTP/1.1 " + answer.code() + " " + answer.reason() + "\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		output.write(content);
		output.flush();
	}

	private synchronized Answer answer(String method, String path, byte[] body) throws IOException {
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) {
			segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		if (method.equals("GET") && path.startsWith("artifactory/api/build")) {
			return answerBuilds(segments.subList(3, segments.size()));
		}
		if (method.equals("POST") && path.equals("xray/api/v1/violations")) {
			// Only filters.resources.builds is read, and every matching violation comes back at
			// once, unlike Xray, which also applies its other filters and pagination.
			return ok(violations(MAPPER.readTree(body).path("filters").path("resources").path("builds")));
		}
		if (method.equals("POST") && path.equals("xray/api/v1/ignore_rules")) {
			String id = "rule-" + nextRuleId.getAndIncrement();
			ignoreRules.put(id, MAPPER.readTree(body));
			return new Answer(201, "successfully added ignore rule with id: " + id, "{}");
		}
		if (method.equals("DELETE") && path.startsWith("xray/api/v1/ignore_rules/")
				&& ignoreRules.remove(segments.get(4)) != null) {
			return new Answer(204, "No Content", "");
		}
		return new Answer(404, "Not Found", "{}");
	}

	/** Answers the builds, the runs of a build or the build info of a run. */
	private Answer answerBuilds(List<String> nameAndNumber) throws IOException {
		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode list = result.putArray(nameAndNumber.isEmpty() ? "builds" : "buildsNumbers");
		for (JsonNode build : data.path("builds")) {
			String name = build.path("name").asText();
			String number = build.path("number").asText();
			if (nameAndNumber.isEmpty()) {
				if (!list.findValuesAsText("uri").contains("/" + name)) {
					list.addObject().put("uri", "/" + name);
				}
			} else if (name.equals(nameAndNumber.getFirst()) && nameAndNumber.size() == 1) {
				list.addObject().put("uri", "/" + number).put("started", build.path("started").asText());
			} else if (name.equals(nameAndNumber.getFirst()) && number.equals(nameAndNumber.get(1))) {
				ObjectNode info = MAPPER.createObjectNode();
				info.putObject("buildInfo").put("name", name).put("number", number)
						.put("started", build.path("started").asText());
				ArrayNode vcs = ((ObjectNode) info.get("buildInfo")).putArray("vcs");
				build.path("revisions").forEach(revision -> vcs.addObject().set("revision", revision));
				ArrayNode dependencies = ((ObjectNode) info.get("buildInfo")).putArray("modules").addObject()
						.putArray("dependencies");
				build.path("dependencies").forEach(dependency -> dependencies.addObject().set("id", dependency));
				return ok(info);
			}
		}
		if (list.isEmpty() && !nameAndNumber.isEmpty()) {
			return new Answer(404, "Not Found", "{}");
		}
		return ok(result);
	}

	/** Returns the violations of the builds: issues affecting their dependencies that no ignore rule matches. */
	private JsonNode violations(JsonNode builds) {
		ObjectNode result = MAPPER.createObjectNode();
		ArrayNode violations = result.putArray("violations");
		for (JsonNode build : data.path("builds")) {
			boolean requested = false;
			for (JsonNode filter : builds) {
				requested |= filter.path("name").asText().equals(build.path("name").asText())
						&& filter.path("number").asText().equals(build.path("number").asText());
			}
			if (!requested) {
				continue;
			}
			for (JsonNode issue : data.path("issues")) {
				List<String> infected = new ArrayList<>();
				for (JsonNode component : issue.path("components")) {
					if (contains(build.path("dependencies"), component.asText())
							&& !isIgnored(issue.path("issue_id").asText(), component.asText())) {
						infected.add(component.asText());
					}
				}
				if (!infected.isEmpty()) {
					ObjectNode violation = violations.addObject();
					for (String field : List.of("issue_id", "type", "severity", "description")) {
						violation.set(field, issue.path(field));
					}
					infected.forEach(violation.putArray("infected_components")::add);
				}
			}
		}
		result.put("total_violations", violations.size());
		return result;
	}

	/** Returns whether an ignore rule matches the issue in the component. */
	private boolean isIgnored(String issueId, String component) {
		for (JsonNode rule : ignoreRules.values()) {
			JsonNode filters = rule.path("ignore_filters");
			boolean issueMatches = filters.path("vulnerabilities").isEmpty()
					|| contains(filters.path("vulnerabilities"), issueId);
			boolean componentMatches = filters.path("components").isEmpty()
					|| filters.path("components").findValuesAsText("name").contains(component);
			if (issueMatches && componentMatches) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode element : array) {
			if (element.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static Answer ok(JsonNode body) throws IOException {
		return new Answer(200, "OK", MAPPER.writeValueAsString(body));
	}

	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int next = input.read(); next != '\n'; next = input.read()) {
			if (next < 0) {
				throw new IOException("The connection was closed");
			}
			if (next != '\r') {
				line.write(next);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** An answer: status code, reason phrase and JSON body. */
	private record Answer(int code, String reason, String body) {
	}
}
