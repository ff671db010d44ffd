package com.melnevo.stubs.sap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the ATC documentation endpoint that the Melnevo Connector for SAP serves on an SAP system, which is not
 * to be had here. A JDK HTTPS server on 127.0.0.1 (with a self-signed certificate it creates at start with the JDK's
 * {@code keytool}) that answers {@code GET /melnevo/api/atc/documentation/check-name/<check>/message-code/<code>},
 * sent with HTTP basic authentication of the user and password it was started with, with the HTML file
 * {@code <check>/<code>.html} of its documentation folder (a check name with a namespace, {@code /ABC/CL_CHECK}, is a
 * path of folders; the code {@code NONE} names the documentation of the whole check), and with 404 if there is none.
 */
public class SapAtcDocumentationStandIn implements AutoCloseable {

	private static final String HOST = "127.0.0.1";

	/** The path of the endpoint before the check name. */
	private static final String ENDPOINT = "/melnevo/api/atc/documentation/check-name/";

	/** The password of the key store with the certificate. */
	private static final String KEY_STORE_PASSWORD = "stand-in";

	private final HttpsServer server;

	/** The folder of the documentation files. */
	private final Path documentationFolder;

	/** The expected value of the Authorization header. */
	private final String authorization;

	/** Starts the stand-in on the port (0: a free one) over the documentation folder, for the user and password. */
	public SapAtcDocumentationStandIn(int port, Path documentationFolder, String user, String password)
			throws IOException, GeneralSecurityException {
		this.documentationFolder = documentationFolder.toAbsolutePath().normalize();
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in: port, documentation folder, user and password. */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		SapAtcDocumentationStandIn standIn = new SapAtcDocumentationStandIn(Integer.parseInt(args[0]),
				Path.of(args[1]), args[2], args[3]);
		System.out.println("SAP ATC documentation stand-in at " + standIn.getHostAddress());
	}

	/** Returns the host address ({@code host:port}) of the stand-in. */
	public String getHostAddress() {
		return HOST + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Creates a key pair with a self-signed certificate for 127.0.0.1 with {@code keytool} and a TLS context on it. */
	private static SSLContext createSslContext() throws IOException, GeneralSecurityException {
		Path directory = Files.createTempDirectory("sap-stand-in");
		Path keyStoreFile = directory.resolve("key-store.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "sap", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname",
				"CN=" + HOST, "-ext", "san=ip:" + HOST, "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
				"-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).redirectErrorStream(true).start();
		try {
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
				throw new IOException("keytool could not create the certificate: " + output);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while creating the certificate", e);
		}
		KeyStore keyStore = KeyStore.getInstance(keyStoreFile.toFile(), KEY_STORE_PASSWORD.toCharArray());
		Files.delete(keyStoreFile);
		Files.delete(directory);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SAP\"");
				send(exchange, 401, "Unauthorized");
				return;
			}
			String path = exchange.getRequestURI().getRawPath();
			String[] parts = path.startsWith(ENDPOINT) ? path.substring(ENDPOINT.length()).split("/") : new String[0];
			if (!"GET".equals(exchange.getRequestMethod()) || parts.length != 3 || !"message-code".equals(parts[1])) {
				send(exchange, 400, "Unknown request " + exchange.getRequestMethod() + " " + path);
				return;
			}
			String checkName = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
			String messageCode = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
			Path file = documentationFolder.resolve(checkName.replaceFirst("^/+", "")).resolve(messageCode + ".html")
					.normalize();
			if (!file.startsWith(documentationFolder) || !Files.isRegularFile(file)) {
				send(exchange, 404, "No documentation for check " + checkName + " and message code " + messageCode);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			byte[] content = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(content);
			}
		}
	}

	/** Sends the status with a plain text message. */
	private static void send(HttpExchange exchange, int status, String message) throws IOException {
		byte[] content = message.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, content.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(content);
		}
	}
}
