package com.melnevo.stubs.s3;

import static com.melnevo.stubs.StandInHttpUtils.parseQuery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an S3 object storage (AWS S3 or a compatible store), which cannot be reached here. A JDK HTTP server
 * on 127.0.0.1 that keeps the objects of each bucket as files below the bucket's subfolder of a folder and answers
 * path-style requests ({@code /<bucket>/<key>}): bucket head, ListObjectsV2 (prefix, continuation token, maximum
 * keys), get, put (plain or aws-chunked bodies) and delete of objects. The buckets are the subfolders of the folder;
 * keys starting with {@code /} lie below the bucket's subfolder {@value #LEADING_SLASH_FOLDER}.
 * Requests must be signed (AWS signature version 4) with the access key id the stand-in was started with; the
 * signature itself is not checked.
 */
public class S3StandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	/** The folder of a bucket that holds the objects whose keys start with {@code /}. */
	private static final String LEADING_SLASH_FOLDER = "%2F";

	private final HttpServer server;

	/** The folder holding a subfolder per bucket. */
	private final Path root;

	/** The access key id that requests must be signed with. */
	private final String accessKeyId;

	/** Starts the stand-in on the port (0: a free one) over the folder, creating the named buckets. */
	public S3StandIn(int port, Path root, String accessKeyId, String... buckets) throws IOException {
		this.root = root.toAbsolutePath().normalize();
		this.accessKeyId = accessKeyId;
		for (String bucket : buckets) {
			Files.createDirectories(this.root.resolve(bucket));
		}
		server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in: port, folder, access key id and the buckets to create. */
	public static void main(String[] args) throws IOException {
		S3StandIn standIn = new S3StandIn(Integer.parseInt(args[0]), Paths.get(args[1]), args[2],
				List.of(args).subList(3, args.length).toArray(String[]::new));
		System.out.println("S3 stand-in at " + standIn.getEndpoint());
	}

	/** Returns the endpoint URL of the stand-in. */
	public String getEndpoint() {
		return "http://" + HOST + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !authorization.contains("Credential=" + accessKeyId + "/")) {
				error(exchange, 403, "InvalidAccessKeyId", "The access key id is unknown.");
				return;
			}
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			String[] parts = path.substring(1).split("/", 2);
			Path bucket = root.resolve(parts[0]).normalize();
			if (parts[0].isEmpty() || !bucket.getParent().equals(root) || !Files.isDirectory(bucket)) {
				error(exchange, 404, "NoSuchBucket", "The bucket does not exist.");
				return;
			}
			String key = parts.length > 1 ? parts[1] : "";
			String method = exchange.getRequestMethod();
			if (key.isEmpty()) {
				handleBucket(exchange, method, bucket);
				return;
			}
			// Normalizing the path merges keys that differ only in "." or ".." segments or in
			// doubled slashes, so they share one file. S3 keeps every such key apart as its own
			// object.
			Path file = bucket.resolve(key.startsWith("/") ? LEADING_SLASH_FOLDER + key : key).normalize();
			if (!file.startsWith(bucket)) {
				error(exchange, 400, "InvalidArgument", "The key leaves the bucket.");
				return;
			}
			switch (method) {
			// A Range header is ignored here, so the whole object is always sent with 200. S3
			// answers a range request with 206 and only the requested bytes.
			case "GET", "HEAD" -> getObject(exchange, file, method.equals("HEAD"));
			case "PUT" -> putObject(exchange, file);
			case "DELETE" -> {
				Files.deleteIfExists(file);
				exchange.sendResponseHeaders(204, -1);
			}
			default -> error(exchange, 405, "MethodNotAllowed", "The method is not supported.");
			}
		}
	}

	/** Answers a bucket head or a ListObjectsV2 request. */
	private void handleBucket(HttpExchange exchange, String method, Path bucket) throws IOException {
		if (method.equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (!method.equals("GET") || !"2".equals(query.get("list-type"))) {
			error(exchange, 405, "MethodNotAllowed", "Only bucket head and ListObjectsV2 are supported.");
			return;
		}
		// A delimiter parameter is ignored here, so every key is listed flat and no CommonPrefixes
		// are returned, unlike S3.
		String prefix = query.getOrDefault("prefix", "");
		String after = query.getOrDefault("continuation-token", query.getOrDefault("start-after", ""));
		// Larger values are used as they are here, while S3 returns at most 1000 keys per page.
		int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
		List<String> keys;
		try (Stream<Path> files = Files.walk(bucket)) {
			keys = files.filter(Files::isRegularFile).map(file -> bucket.relativize(file).toString().replace('\\', '/'))
					.map(key -> key.startsWith(LEADING_SLASH_FOLDER + "/") ? key.substring(LEADING_SLASH_FOLDER.length()) : key)
					.filter(key -> key.startsWith(prefix) && key.compareTo(after) > 0).sorted().toList();
		}
		boolean truncated = keys.size() > maxKeys;
		List<String> page = keys.subList(0, Math.min(maxKeys, keys.size()));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
		xml.append(element("Name", bucket.getFileName().toString())).append(element("Prefix", prefix))
				.append(element("KeyCount", String.valueOf(page.size())))
				.append(element("MaxKeys", String.valueOf(maxKeys)))
				.append(element("IsTruncated", String.valueOf(truncated)));
		if (truncated) {
			xml.append(element("NextContinuationToken", page.getLast()));
		}
		for (String key : page) {
			Path file = bucket.resolve(key.startsWith("/") ? LEADING_SLASH_FOLDER + key : key);
			xml.append("<Contents>").append(element("Key", key))
					.append(element("LastModified", Files.getLastModifiedTime(file).toInstant().toString()))
					.append(element("ETag", "\"" + md5(Files.readAllBytes(file)) + "\""))
					.append(element("Size", String.valueOf(Files.size(file)))).append("</Contents>");
		}
		xml.append("</ListBucketResult>");
		send(exchange, 200, xml.toString());
	}

	private static void getObject(HttpExchange exchange, Path file, boolean headOnly) throws IOException {
		if (!Files.isRegularFile(file)) {
			error(exchange, 404, "NoSuchKey", "The key does not exist.");
			return;
		}
		byte[] content = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (headOnly) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(content);
		}
	}

	private static void putObject(HttpExchange exchange, Path file) throws IOException {
		byte[] content = exchange.getRequestBody().readAllBytes();
		String contentSha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		if ((contentSha != null && contentSha.startsWith("STREAMING-"))
				|| (encoding != null && encoding.contains("aws-chunked"))) {
			content = decodeAwsChunked(content);
		}
		Files.createDirectories(file.getParent());
		Files.write(file, content);
		exchange.getResponseHeaders().set("ETag", "\"" + md5(content) + "\"");
		exchange.sendResponseHeaders(200, -1);
	}

	/** Decodes an aws-chunked body: chunks of {@code <hex size>[;extensions]\r\n<data>\r\n} up to one of size 0. */
	private static byte[] decodeAwsChunked(byte[] body) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int position = 0;
		while (position < body.length) {
			int lineEnd = indexOfLineEnd(body, position);
			String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
			// Chunk-signature extensions are skipped without being checked, unlike S3, which
			// rejects a chunk whose signature does not match.
			int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
			if (size == 0) {
				break;
			}
			content.write(body, lineEnd + 2, size);
			position = lineEnd + 2 + size + 2;
		}
		return content.toByteArray();
	}

	private static int indexOfLineEnd(byte[] body, int from) {
		for (int i = from; i + 1 < body.length; i++) {
			if (body[i] == '\r' && body[i + 1] == '\n') {
				return i;
			}
		}
		return body.length;
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>" + element("Code", code)
				+ element("Message", message) + "</Error>");
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name
				+ ">";
	}

	private static String md5(byte[] content) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
