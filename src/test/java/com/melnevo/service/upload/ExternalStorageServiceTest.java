package com.melnevo.service.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.conqat.engine.index.shared.PublicProjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.s3.S3StandIn;

/**
 * The external storage backend routes against the S3 stand-in with the bucket {@code reports}: the credentials
 * {@code s3} reach it, {@code closed} name a closed port. The backend {@code global} is the global default, the
 * project {@code demo} (with a Git connector, whose default branch the external storage connector takes) uses the
 * backend {@code used}, which exists before the server starts.
 */
class ExternalStorageServiceTest {

	private static final String ROUTE = "/api/external-storage-backends/";

	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static S3StandIn s3;

	private static TestServer server;

	@BeforeAll
	static void start(@TempDir Path directory) throws Exception {
		// The bucket reports is the one every S3 backend below names; the credentials s3 carry the
		// same access key.
		s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports");
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "externalStorageBackend": "used", "profiles": {}, "connectors": [{"type": "Git", "options": {
				 "Repository identifier": "code", "Account": "repo", "Default branch name": "main"}}]}}""");
		GitTestProject.createRepository(directory.resolve("repository"));
		// The backend used goes into the global index before the server starts, so the project
		// demo refers to an existing backend from the start.
		INDEX_LAYER.openGlobalIndex(ExternalStorageBackendIndex.class).setExternalStorageBackend(
				new ExternalStorageBackend("used", "s3", EExternalStorageBackendProtocol.S3, "reports", "", false));
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		// The default names global, which is not created until backendInUseIsDeletedOnlyWhenForced
		// posts it.
		settings.setProperty("external-storage.default-backend", "global");
		settings.setProperty("credentials.s3.uri", s3.getEndpoint());
		settings.setProperty("credentials.s3.username", "access");
		settings.setProperty("credentials.s3.password", "secret");
		settings.setProperty("credentials.repo.uri", directory.resolve("repository").toUri().toString());
		// Nothing listens on port 1, so a backend with these credentials cannot reach its storage.
		settings.setProperty("credentials.closed.uri", "http://127.0.0.1:1");
		settings.setProperty("credentials.closed.username", "access");
		settings.setProperty("credentials.closed.password", "secret");
		server = TestServer.start(INDEX_LAYER, "admin-key", settings);
		TestServer.addUserBob(INDEX_LAYER);
	}

	@AfterAll
	static void stop() throws Exception {
		server.server().stopServer();
		s3.close();
	}

	/**
	 * A backend whose bucket answers is created, listed and updated; one at a closed port, one with an unknown bucket
	 * and one with unknown credentials are refused, and a backend cannot be renamed. A user without permissions sees
	 * no backend and may not create one.
	 */
	@Test
	void backendsAreCheckedAgainstTheStorage() throws Exception {
		// The steps build on each other. main exists after this call, so the next POST with the
		// same name but a different prefix is refused.
		assertEquals(204, call("POST", "", backend("main", "s3", "reports", "uploads")).statusCode());
		assertEquals(400, call("POST", "", backend("main", "s3", "reports", "other")).statusCode());
		assertEquals(400, call("POST", "", backend("closed", "closed", "reports", "uploads")).statusCode());
		assertEquals(400, call("POST", "", backend("missing", "s3", "missing", "uploads")).statusCode());
		// The credentials none are not configured.
		assertEquals(400, call("POST", "", backend("unknown", "none", "reports", "uploads")).statusCode());
		// A PUT with an unchanged name is an update; here the prefix moves from uploads to other.
		assertEquals(204, call("PUT", "main", backend("main", "s3", "reports", "other")).statusCode());
		assertEquals(400, call("PUT", "main", backend("renamed", "s3", "reports", "other")).statusCode());

		String list = call("GET", "", null).body();
		assertTrue(list.contains("\"externalStorageBackendName\":\"main\"") && list.contains("\"other\""), list);
		// Refused backends are never stored, so the listing names neither closed nor missing.
		assertTrue(!list.contains("closed") && !list.contains("missing"), list);
		// bob has no permissions, so he gets an empty list, not an error.
		assertEquals("[]", call("bob:bob-key", "GET", "", null).body());
		assertEquals(403, call("bob:bob-key", "POST", "", backend("bob", "s3", "reports", "")).statusCode());
		assertEquals(404, call("DELETE", "absent", null).statusCode());
		// main is removed again, so it does not remain among the server's backends.
		assertEquals(204, call("DELETE", "main", null).statusCode());
	}

	/**
	 * The global default and a backend a project uses are only deleted when forced; that clears the default and
	 * detaches the project.
	 */
	@Test
	void backendInUseIsDeletedOnlyWhenForced() throws Exception {
		// This creates the backend that the setting external-storage.default-backend names.
		assertEquals(204, call("POST", "", backend("global", "s3", "reports", "")).statusCode());

		HttpResponse<String> global = call("DELETE", "global", null);
		assertEquals(400, global.statusCode());
		assertTrue(global.body().contains("All Projects (Global Default)"), global.body());
		HttpResponse<String> used = call("DELETE", "used", null);
		assertEquals(400, used.statusCode());
		assertTrue(used.body().contains("\"demo\":[\"External storage is used by this project.\"]"), used.body());

		// A forced deletion of the default backend leaves no default at all, not some other
		// backend.
		assertEquals(204, call("DELETE", "global?force-deletion=true", null).statusCode());
		assertNull(ServerOptionRegistry.getInstance().getServerOption(ExternalStorageBackendOption.OPTION_ID,
				ExternalStorageBackendOption.class, INDEX_LAYER.openGlobalIndex(ServerOptionIndex.class))
				.defaultExternalStorageBackend);
		// The project stays, but with no backend.
		assertEquals(204, call("DELETE", "used?force-deletion=true", null).statusCode());
		assertNull(ProjectConfigurationUtils.getProjectConfiguration(new PublicProjectId("demo"), INDEX_LAYER)
				.getExternalStorageBackend());
	}

	private static String backend(String name, String credentials, String bucket, String prefix) {
		return """
				{"externalStorageBackendName": "%s", "credentialsName": "%s", "backendProtocol": "S3",
				 "repositoryOrBucketName": "%s", "uploadPathPrefix": "%s", "useS3CredentialsProcess": false}"""
				.formatted(name, credentials, bucket, prefix);
	}

	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		// This is the administrator with the access key given to TestServer.start.
		return call("admin:admin-key", method, path, body);
	}

	/** Calls the route as the user ({@code <name>:<access key>}). */
	private static HttpResponse<String> call(String user, String method, String path, String body)
			throws Exception {
		// path may carry a query string, such as force-deletion=true.
		return server.send(method, ROUTE + path, user, "application/json", body);
	}
}
