package com.melnevo.stubs.ai;

import static com.melnevo.stubs.StandInHttpUtils.send;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the model provider of an AI engine (a large language model behind the chat completions API of
 * OpenAI), which cannot be had here. A JDK HTTP server on 127.0.0.1 that answers {@code POST v1/chat/completions}
 * without any model: the first message is taken as the instruction and the answer is computed from the messages. If a
 * message holds a fenced code block, the answer is that code block with the instruction's first line put before its
 * code (so the code differs from what was sent and quotes the request); otherwise it names the instruction's first
 * line and the size, first and last line of the other messages. A message holding a unified diff is reviewed: the
 * answer names the first added line of each file with its path and line. The usage counts words as tokens. If the
 * stand-in was started with an API key, requests must send it as bearer token.
 */
public class AiModelStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** A fenced code block; group 1 is its code. */
	private static final Pattern CODE_BLOCK = Pattern.compile("```[^\\n]*\\n(.*?)\\n?```", Pattern.DOTALL);

	/** The new file of a unified diff; group 1 is its path. */
	private static final Pattern DIFF_FILE = Pattern.compile("^\\+\\+\\+ b/(.+)$", Pattern.MULTILINE);

	/** The header of a hunk of a unified diff; group 1 is its first line in the new file. */
	private static final Pattern HUNK = Pattern.compile("^@@ -\\S+ \\+(\\d+)(?:,\\d+)? @@.*$");

	private final HttpServer server;

	/** The API key requests must send, empty for none. */
	private final String apiKey;

	/** Starts the stand-in on the port (0: a free one), requiring the API key unless it is empty. */
	public AiModelStandIn(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/v1/chat/completions", this::handleCompletion);
		server.start();
	}

	/** Starts the stand-in: port and, optionally, the API key. */
	public static void main(String[] args) throws IOException {
		AiModelStandIn standIn = new AiModelStandIn(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
		System.out.println("AI model stand-in at " + standIn.getUrl());
	}

	/** Returns the base URL of the stand-in, ending with a slash. */
	public String getUrl() {
		return "http://" + HOST + ":" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Answers a chat completion request. */
	private void handleCompletion(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!apiKey.isEmpty() && !("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, Map.of("error", Map.of("message", "Invalid API key")));
				return;
			}
			if (!exchange.getRequestMethod().equals("POST")) {
				send(exchange, 405, Map.of("error", Map.of("message", "Only POST is supported")));
				return;
			}
			JsonNode request = MAPPER.readTree(exchange.getRequestBody());
			List<String> messages = new ArrayList<>();
			request.path("messages").forEach(message -> messages.add(message.path("content").asText()));
			if (messages.isEmpty()) {
				send(exchange, 400, Map.of("error", Map.of("message", "The request has no messages")));
				return;
			}
			String answer = answer(messages);
			send(exchange, 200, Map.of("object", "chat.completion", "model", request.path("model").asText(),
					"choices", List.of(Map.of("index", 0, "finish_reason", "stop", "message",
							Map.of("role", "assistant", "content", answer))),
					"usage", Map.of("prompt_tokens", countWords(String.join(" ", messages)), "completion_tokens",
							countWords(answer))));
		}
	}

	/** Computes the answer to the messages, the first of which is the instruction. */
	private static String answer(List<String> messages) {
		String instruction = messages.getFirst().strip().lines().findFirst().orElse("");
		for (String message : messages) {
			if (DIFF_FILE.matcher(message).find()) {
				return review(message, instruction);
			}
		}
		for (String message : messages.reversed()) {
			Matcher codeBlock = CODE_BLOCK.matcher(message);
			if (codeBlock.find()) {
				return "Changed as requested:\n```\n" + instruction + "\n" + codeBlock.group(1) + "\n```";
			}
		}
		String content = String.join("\n", messages.subList(1, messages.size()));
		List<String> lines = content.lines().filter(line -> !line.isBlank()).toList();
		if (lines.isEmpty()) {
			return "Request: " + instruction + "\nThere is no content to work on.";
		}
		return "Request: " + instruction + "\nThe content has " + content.lines().count() + " lines and "
				+ countWords(content) + " words. It begins with \"" + lines.getFirst().strip() + "\" and ends with \""
				+ lines.getLast().strip() + "\".";
	}

	/**
	 * Answers a request to review a unified diff: one line {@code <path>:<line>: <comment>} for the first added line
	 * of each file, quoting the line and the start of the instruction.
	 */
	private static String review(String diff, String instruction) {
		StringBuilder answer = new StringBuilder();
		String path = null;
		int line = 0;
		for (String diffLine : diff.lines().toList()) {
			Matcher file = DIFF_FILE.matcher(diffLine);
			Matcher hunk = HUNK.matcher(diffLine);
			if (file.matches()) {
				path = file.group(1);
			} else if (hunk.matches()) {
				line = Integer.parseInt(hunk.group(1));
			} else if (path != null && diffLine.startsWith("+")) {
				answer.append(path).append(':').append(line).append(": The added line \"")
						.append(diffLine.substring(1).strip()).append("\" was reviewed as asked: \"")
						.append(instruction, 0, Math.min(40, instruction.length())).append("…\"\n");
				path = null;
			} else if (!diffLine.startsWith("-") && !diffLine.startsWith("\\")) {
				line++;
			}
		}
		return answer.isEmpty() ? "No issues." : answer.toString().strip();
	}

	/** Returns the number of words of the text. */
	private static int countWords(String text) {
		return (int) Pattern.compile("\\S+").matcher(text).results().count();
	}
}
