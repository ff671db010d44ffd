package com.melnevo.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

/** What the HTTP servers of the stand-ins share: the parameters of a query or form and JSON answers. */
public final class StandInHttpUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private StandInHttpUtils() {
	}

	/** Returns the decoded parameters of the raw query or form ({@code null} or empty: none). */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> parameters = new TreeMap<>();
		if (query != null && !query.isEmpty()) {
			for (String parameter : query.split("&")) {
				String[] parts = parameter.split("=", 2);
				parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	/** Answers with the status and the body as JSON ({@code null}: no body). */
	public static void send(HttpExchange exchange, int status, Object body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
