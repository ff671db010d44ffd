package com.melnevo.service.external.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.s3.S3StandIn;

/**
 * A report zip put into the S3 stand-in's bucket below the key prefix of a project that names the backend of the
 * settings becomes an external upload of the project, whose status the status routes read.
 */
class ExternalAnalysisStatusServiceTest {

	/** The upload is listed in its partition, and its details name the JaCoCo report of the zip. */
	@Test
	void reportZipInBucketBecomesUploadWithStatus(@TempDir Path directory) throws Exception {
		IndexLayer indexLayer = new IndexLayer();
		GitTestProject.createRepository(directory.resolve("repository"));
		// The current time becomes the timestamp segment of the upload's key.
		long timestamp = System.currentTimeMillis();
		Path zip = directory.resolve("s3/reports/uploads/demo/__branches__/main/__timestamps__/" + timestamp
				+ "/__partitions__/unit-tests/__reports__/report.zip");
		Files.createDirectories(zip.getParent());
		try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(file)) {
			entries.putNextEntry(new ZipEntry("JACOCO/jacoco.xml"));
			entries.write("<report name=\"demo\"/>".getBytes(StandardCharsets.UTF_8));
			// This entry sits outside the JACOCO folder and stays empty, so only one report is
			// expected to be read and listed.
			entries.putNextEntry(new ZipEntry("notes.txt"));
		}
		Path projects = Files.createDirectories(directory.resolve("projects"));
		// "externalStorageBackend": "main" ties the project to the backend that
		// GitTestProject.backendSettings configures.
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "externalStorageBackend": "main", "profiles": {}, "connectors": [{"type": "Git", "options": {
				 "Repository identifier": "code", "Account": "repo", "Default branch name": "main"}}]}}""");

		try (S3StandIn s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports")) {
			Properties settings = new Properties();
			settings.setProperty("projects.directory", projects.toString());
			settings.setProperty("credentials.repo.uri", directory.resolve("repository").toUri().toString());
			settings.putAll(GitTestProject.backendSettings(s3));
			TestServer server = TestServer.start(indexLayer, "admin-key", settings);
			try {
				String route = "api/projects/demo/external-analysis/status/";
				String uploads = "[]";
				// Polls at most 300 times with 100 ms between tries, about 30 seconds, until the
				// partition lists any upload.
				for (int i = 0; i < 300 && uploads.equals("[]"); i++) {
					Thread.sleep(100);
					uploads = get(server, route + "partitions/unit-tests");
				}
				assertTrue(uploads.contains("\"status\":\"PROCESSED\"") && uploads.contains("1 reports read"), uploads);
				// Only the fields that the JSON serializer's mapper writes, not the getters (isSuccessful).
				assertFalse(uploads.contains("\"successful\""), uploads);
				assertTrue(get(server, route + "partitions").contains("\"partition\":\"unit-tests\",\"uploadCount\":1"));

				// Captures the stored timestamp of the main branch, which forms the key
				// main:<timestamp> of the commit details route.
				Matcher commit = Pattern.compile("\"branchName\":\"main\",\"timestamp\":(\\d+)").matcher(uploads);
				assertTrue(commit.find(), uploads);
				String details = get(server, route + "commits/main:" + commit.group(1));
				assertTrue(details.contains("\"reports\":[\"JACOCO: JACOCO/jacoco.xml\"]"), details);
				// No upload exists at timestamp 1, so its details are not found.
				assertEquals(404, server.callAsAdmin("GET", "/" + route + "commits/main:1", "admin-key").statusCode());
			} finally {
				server.server().stopServer();
			}
		}
	}

	/**
	 * Prefixes the slash that the route strings lack and returns the body whatever the status
	 * code.
	 */
	private static String get(TestServer server, String path) throws Exception {
		return new String(server.callAsAdmin("GET", "/" + path, "admin-key").body(), StandardCharsets.UTF_8);
	}
}
