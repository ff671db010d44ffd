package com.melnevo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.index.IndexLayer;

/** Starts the server as {@link ServerMain} does and calls a route over HTTP. */
class ServerMainTest {

	private static final String ROUTE = "/api/projects/demo/pre-commit/debug/requests";

	private static TestServer server;

	/** Starts the server on a free port, with a project and a user without permissions. */
	@BeforeAll
	static void startServer() throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		TestServer.addDemoProject(indexLayer);
		TestServer.addUserBob(indexLayer);
		server = TestServer.start(indexLayer, "admin-key");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.server().stopServer();
	}

	/** The administrator is answered, also on a versioned path; a user without the permission is refused. */
	@Test
	void routeAnswersAdministratorAndRefusesUserWithoutPermission() throws Exception {
		assertEquals(200, get(ROUTE, "admin:admin-key").statusCode());
		assertEquals(200, get("/api/v2026.6/projects/demo/pre-commit/debug/requests", "admin:admin-key").statusCode());
		assertEquals(403, get(ROUTE, "bob:bob-key").statusCode());
		assertEquals(404, get("/api/projects/unknown/pre-commit/debug/requests", "admin:admin-key").statusCode());
	}

	/** Without credentials, or with a wrong access key, the route is refused. */
	@Test
	void routeRefusesCallWithoutValidCredentials() throws Exception {
		assertEquals(401, get(ROUTE, null).statusCode());
		assertEquals(401, get(ROUTE, "admin:wrong-key").statusCode());
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path));
		if (credentials != null) {
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
