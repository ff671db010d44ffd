package com.melnevo.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

import com.melnevo.core.authenticate.AccessKeyIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.IServiceServer;

/**
 * A server started for tests of other packages as {@link ServerMain} does, on a free port of 127.0.0.1.
 *
 * @param server the running server, to be stopped by the test
 * @param baseUrl the URL to prefix routes with, e.g. {@code http://127.0.0.1:1234}
 */
public record TestServer(IServiceServer server, String baseUrl) {

	/** Starts the server over the index layer; the user {@code admin} logs in with the access key. */
	public static TestServer start(IndexLayer indexLayer, String adminAccessKey) throws Exception {
		return start(indexLayer, adminAccessKey, new Properties());
	}

	/** Starts the server as {@link #start(IndexLayer, String)}, with further settings. */
	public static TestServer start(IndexLayer indexLayer, String adminAccessKey, Properties extraSettings)
			throws Exception {
		// The port is chosen before the start because the base URL must name it.
		int port = freePort();
		// The test settings start from ServerMain's own settings, so the server runs as in
		// production except for what is overridden below.
		Properties settings = ServerMain.readSettings(null);
		settings.setProperty("server.port", String.valueOf(port));
		settings.setProperty("server.bind-hostname", "127.0.0.1");
		settings.setProperty("admin.access-key", adminAccessKey);
		// Applied last, so the extra settings may override the port, host and admin key set above.
		settings.putAll(extraSettings);
		return new TestServer(ServerMain.start(settings, indexLayer), "http://127.0.0.1:" + port);
	}

	/** Returns a port of 127.0.0.1 that is free now. */
	public static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port. The socket closes on return, so the port is only
		// known to be free at this moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Calls the route with the method (without a body) as the administrator with the access key. */
	public HttpResponse<byte[]> callAsAdmin(String method, String path, String adminAccessKey) throws Exception {
		// Answers as bytes, unlike send, for callers that parse the body themselves.
		return HttpClient.newHttpClient().send(request(method, path, "admin:" + adminAccessKey, null, null).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Calls the route with the method and returns the answer as text. The credentials ({@code <name>:<access key>}),
	 * the content type and the body are each left out where {@code null}.
	 */
	public HttpResponse<String> send(String method, String path, String credentials, String contentType, String body)
			throws Exception {
		return HttpClient.newHttpClient().send(request(method, path, credentials, contentType, body).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Builds the request of {@link #send(String, String, String, String, String)}. */
	private HttpRequest.Builder request(String method, String path, String credentials, String contentType,
			String body) {
		// Any method is accepted, so GET and DELETE work with noBody as well.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (credentials != null) {
			// HTTP Basic: the "name:key" pair in UTF-8, Base64 encoded.
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		return request;
	}

	/** Stores the project {@code demo} with the default branch {@code main} and returns it. */
	public static ProjectInfo addDemoProject(IndexLayer indexLayer) throws StorageException {
		// Each call draws a new random internal id; the public id is always demo.
		ProjectInfo project = new ProjectInfo(new InternalProjectId(UUID.randomUUID().toString()),
				List.of(new PublicProjectId("demo")), "Demo", "main", "main", false, false);
		indexLayer.openProjectIndex().updateProjectInfo(project);
		return project;
	}

	/** Stores the user {@code bob}, who has no permissions and logs in with the access key {@code bob-key}. */
	public static void addUserBob(IndexLayer indexLayer) throws StorageException {
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		globalStorage.openGlobalIndex(UserIndex.class).setUser(new User("bob", "Bob", "", "", "Built-in"),
				indexLayer.getMessageBroker());
		// Without this key, bob could not log in and would get 401 instead of 403.
		globalStorage.openGlobalIndex(AccessKeyIndex.class).setAccessKey("bob", "bob-key");
	}
}
