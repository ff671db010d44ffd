package com.melnevo.service.external.input.external_storage.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.conqat.engine.index.shared.PublicProjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.s3.S3StandIn;

/**
 * The project {@code demo} keeps its uploads in the backend {@code main} (bucket {@code reports} of the S3 stand-in,
 * prefix {@code uploads}); its uploads are migrated to the backend {@code second} (bucket {@code second}, prefix
 * {@code moved}).
 */
class ExternalStorageMigrationServiceTest {

	/**
	 * Sub-routes: progress/{project}, {backend}/{project} to start, pending-sessions/{project},
	 * migration-errors/{project} and progress without a project.
	 */
	private static final String ROUTE = "/api/external-storage/migrate-uploads/";

	/** The key of the upload below the project's prefix. */
	private static final String UPLOAD_KEY = "demo/__branches__/main/__timestamps__/1797096430000"
			+ "/__partitions__/unit-tests/__reports__/report.zip";

	/**
	 * The analysed upload is copied to the second bucket below the project's prefix there, counted as migrated in the
	 * progress, and the project then names the second backend; a migration to another backend is refused meanwhile.
	 */
	@Test
	void uploadsMigrateToSecondBackend(@TempDir Path directory) throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		try (S3StandIn s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports", "second")) {
			TestServer server = startWithAnalysedUpload(directory, s3, indexLayer);
			try {
				// 404 before any migration is started for the project.
				assertEquals(404, server.callAsAdmin("GET", ROUTE + "progress/demo", "admin-key").statusCode());
				// 204 only starts the migration; it completes later, hence awaitMigration.
				assertEquals(204, server.callAsAdmin("POST", ROUTE + "second/demo", "admin-key").statusCode());
				assertEquals("{\"projectId\":\"demo\",\"migrated\":1,\"pending\":0,\"errors\":0}",
						awaitMigration(server));
				// The target path is bucket "second", prefix "moved", then the unchanged key.
				assertTrue(Files.exists(directory.resolve("s3/second/moved/" + UPLOAD_KEY)));
				assertEquals("[]", get(server, ROUTE + "pending-sessions/demo"));
				assertEquals("[]", get(server, ROUTE + "migration-errors/demo"));
				assertTrue(get(server, ROUTE + "progress").contains("\"collectingOldUploads\":false"));
				assertEquals("second", ProjectConfigurationUtils
						.getProjectConfiguration(new PublicProjectId("demo"), indexLayer).getExternalStorageBackend());
				// The backend is now "second", yet a migration back to "main" must be refused with
				// 400.
				assertEquals(400, server.callAsAdmin("POST", ROUTE + "main/demo", "admin-key").statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * A {@code gs://} URI names the bucket of Google Cloud Storage, reached at the endpoint of a system property with
	 * the keys of the AWS SDK's default chain; all projects' uploads are copied there.
	 */
	@Test
	void uploadsMigrateToGoogleCloudStorage(@TempDir Path directory) throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		try (S3StandIn s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports", "gcs-bucket")) {
			// These properties are set before the server starts and cleared in finally, so later
			// tests do not inherit the endpoint or keys.
			System.setProperty("com.melnevo.gcs.endpoint", s3.getEndpoint());
			System.setProperty("aws.accessKeyId", "access");
			System.setProperty("aws.secretAccessKey", "secret");
			TestServer server = startWithAnalysedUpload(directory, s3, indexLayer);
			try {
				// The body is the target URI; "admin:admin-key" is user and key.
				HttpResponse<String> response = server.send("POST", ROUTE + "gcs", "admin:admin-key", "text/plain",
						"gs://gcs-bucket/uploads");
				assertEquals(204, response.statusCode(), response.body());
				assertTrue(awaitMigration(server).contains("\"migrated\":1"));
				assertTrue(Files.exists(directory.resolve("s3/gcs-bucket/%2F/" + UPLOAD_KEY)));
			} finally {
				server.server().stopServer();
				// Cleared only after the server has stopped.
				System.clearProperty("com.melnevo.gcs.endpoint");
				System.clearProperty("aws.accessKeyId");
				System.clearProperty("aws.secretAccessKey");
			}
		}
	}

	/**
	 * Starts the server with the project {@code demo}, whose backend {@code main} holds one report zip, and waits
	 * until the upload is processed.
	 */
	private static TestServer startWithAnalysedUpload(Path directory, S3StandIn s3, IndexLayer indexLayer)
			throws Exception {
		// The project's Git connector reads this repository through the account "repo"
		// (credentials.repo.uri).
		GitTestProject.createRepository(directory.resolve("repository"));
		// Below bucket "reports" and prefix "uploads", where the class comment places backend
		// "main".
		Path zip = directory.resolve("s3/reports/uploads/" + UPLOAD_KEY);
		Files.createDirectories(zip.getParent());
		try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(file)) {
			entries.putNextEntry(new ZipEntry("JACOCO/jacoco.xml"));
			entries.write("<report name=\"demo\"/>".getBytes(StandardCharsets.UTF_8));
		}
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "externalStorageBackend": "main", "profiles": {}, "connectors": [{"type": "Git", "options": {
				 "Repository identifier": "code", "Account": "repo", "Default branch name": "main"}}]}}""");
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", directory.resolve("repository").toUri().toString());
		settings.putAll(GitTestProject.backendSettings(s3));
		settings.setProperty("external-storage.backend.second.bucket", "second");
		settings.setProperty("external-storage.backend.second.credentials", "s3");
		settings.setProperty("external-storage.backend.second.upload-path-prefix", "moved");
		TestServer server = TestServer.start(indexLayer, "admin-key", settings);
		String status = "[]";
		// Polls every 100 ms, up to 300 times, so about 30 seconds, until the partition shows
		// PROCESSED.
		for (int i = 0; i < 300 && !status.contains("PROCESSED"); i++) {
			Thread.sleep(100);
			status = get(server, "/api/projects/demo/external-analysis/status/partitions/unit-tests");
		}
		// On timeout, this fails with the last status as the message.
		assertTrue(status.contains("PROCESSED"), status);
		return server;
	}

	/** Waits until the progress of {@code demo} counts a migrated upload and returns it. */
	private static String awaitMigration(TestServer server) throws Exception {
		String progress = "";
		// Same 30-second limit; the last progress is returned even without a migrated upload, so
		// the caller's assertion fails on it.
		for (int i = 0; i < 300 && !progress.contains("\"migrated\":1"); i++) {
			Thread.sleep(100);
			progress = get(server, ROUTE + "progress/demo");
		}
		return progress;
	}

	private static String get(TestServer server, String path) throws Exception {
		return new String(server.callAsAdmin("GET", path, "admin-key").body(), StandardCharsets.UTF_8);
	}
}
