/*
 * Starts one server for all tests, with a project demo whose ABAP Git connector uses the SAP
 * connection sid, and points sid at a local ATC documentation server that serves the html files
 * each test writes under `documentation`. The tests post check ids to the project route or the
 * Checks Browser route, then check the status, the body and the file the server saves under
 * `savedDescriptions`. The server, the directories and the remembered missing checks are shared by
 * all tests, so each test uses its own check names. `start` returns only after the importer has
 * recorded versions for sid.
 */
package com.melnevo.service.findings;

import static com.melnevo.index.repository.git.GitTestProject.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.sap.SapAtcDocumentationStandIn;

/**
 * The SCI check descriptor routes against the ATC documentation stand-in of the SAP connection {@code sid}, which the
 * ABAP connector of the project {@code demo} reads and whose SAP importer stand-in records its versions.
 */
class SciCheckDescriptorServiceTest {

	/**
	 * Followed by a project id for the project route, by nothing for the Checks Browser route, and
	 * by `sid/checks/<ids>` for deletion.
	 */
	private static final String ROUTE = "/api/sci-check-descriptor/";

	/**
	 * Shared by the server and the test, so the test can watch the SapVersionIndex that the server
	 * fills.
	 */
	private static final IndexLayer INDEX_LAYER = new IndexLayer();

	private static Path documentation;

	private static Path savedDescriptions;

	private static SapAtcDocumentationStandIn sap;

	private static TestServer server;

	@BeforeAll
	static void start(@TempDir Path directory) throws Exception {
		documentation = Files.createDirectories(directory.resolve("documentation"));
		// This is the clone directory followed by `sap.abap.system/sid/check-descriptions`. It is
		// not created here, so a file found there can only have been written by the server.
		savedDescriptions = directory.resolve("clones/sap.abap.system/sid/check-descriptions");
		// Port 0 lets the system choose a free port. The user and password must match the
		// `sap.sid.*` settings below.
		sap = new SapAtcDocumentationStandIn(0, documentation, "reader", "secret");
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"], "profiles": {},
				 "connectors": [{"type": "ABAP Git", "options": {"Repository identifier": "abap",
				   "SAP connection": "sid"}}]}}
				""");
		Properties settings = new Properties();
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("repository.clone-directory", directory.resolve("clones").toString());
		settings.setProperty("sap.sid.source-folder", Files.createDirectories(directory.resolve("sources")).toString());
		settings.setProperty("sap.sid.host", sap.getHostAddress());
		settings.setProperty("sap.sid.user", "reader");
		settings.setProperty("sap.sid.password", "secret");
		// Set before the server starts and cleared in `stop`, so that it does not carry over to
		// other test classes in the same JVM.
		System.setProperty("com.melnevo.sap-systems-to-perform-insecure-descriptions-fetch", "sid");
		server = TestServer.start(INDEX_LAYER, "admin-key", settings);
		// Tests may only start once the importer has read the versions of sid. Until then,
		// requests for sid cannot be expected to reach the documentation server.
		await(() -> INDEX_LAYER.openGlobalIndex(SapVersionIndex.class).getVersionsByConnectionId().containsKey("sid"));
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("com.melnevo.sap-systems-to-perform-insecure-descriptions-fetch");
		server.server().stopServer();
		sap.close();
	}

	/**
	 * The documentation of a check's message is answered without its html element, with links to the SAP system
	 * pointing at the connection's host, and saved.
	 */
	@Test
	void projectRouteAnswersKnownCheck() throws Exception {
		// The link names a different host and port over http. The expected answer below shows the
		// server rewriting it to https and the connection's host, and dropping the html element.
		writeDocumentation("CL_CI_TEST_SELECT", "0001",
				"<html><body>Avoid <a href=\"http://vhcalnplci:8000/sap/bc/docu?x=1\">loops</a></body></html>");

		// The part after the colon picks the message file `0001.html` in the check's folder. The
		// saved file name carries the colon encoded as `%3A`.
		HttpResponse<String> response = fetch("demo", "CL_CI_TEST_SELECT:0001");
		assertEquals(200, response.statusCode());
		String expected = "<body>Avoid <a href=\"https://" + sap.getHostAddress() + "/sap/bc/docu?x=1\">loops</a></body>";
		assertEquals(expected, response.body());
		assertEquals(expected, Files.readString(savedDescriptions.resolve("CL_CI_TEST_SELECT%3A0001.html")));
		// An unknown project gets 404 even though the documentation exists.
		assertEquals(404, fetch("unknown", "CL_CI_TEST_SELECT:0001").statusCode());
	}

	/** A check the SAP system has no documentation for is answered with 404 and not asked for again. */
	@Test
	void checksBrowserRouteRemembersUnknownCheck() throws Exception {
		// A check without message code is looked up as `NONE.html`. This first miss is remembered,
		// so writing the file afterwards still yields 404.
		assertEquals(404, fetch(null, "CL_CI_TEST_MISSING").statusCode());
		writeDocumentation("CL_CI_TEST_MISSING", "NONE", "<p>Now documented</p>");
		assertEquals(404, fetch(null, "CL_CI_TEST_MISSING").statusCode());
	}

	/** Deleting descriptions removes the saved file and forgets that a check had none. */
	@Test
	void deletingDescriptionsForgetsThem() throws Exception {
		writeDocumentation("CL_CI_TEST_SAVED", "NONE", "<p>Saved</p>");
		assertEquals(200, fetch(null, "CL_CI_TEST_SAVED").statusCode());
		// This makes CL_CI_TEST_LATER a remembered miss before its documentation exists.
		assertEquals(404, fetch(null, "CL_CI_TEST_LATER").statusCode());
		writeDocumentation("CL_CI_TEST_LATER", "NONE", "<p>Later</p>");
		assertTrue(Files.exists(savedDescriptions.resolve("CL_CI_TEST_SAVED.html")));

		// The ids are joined by a comma and an encoded space. One call both deletes the saved file
		// of SAVED and clears the remembered miss of LATER.
		assertEquals(204, call("DELETE", ROUTE + "sid/checks/CL_CI_TEST_SAVED,%20CL_CI_TEST_LATER", null).statusCode());
		assertFalse(Files.exists(savedDescriptions.resolve("CL_CI_TEST_SAVED.html")));
		// Since the miss was forgotten, the server asks the documentation server again and now
		// finds the file written earlier.
		HttpResponse<String> later = fetch(null, "CL_CI_TEST_LATER");
		assertEquals(200, later.statusCode());
		assertEquals("<p>Later</p>", later.body());
	}

	private static void writeDocumentation(String check, String messageCode, String html) throws Exception {
		// Creates the layout `documentation/<check>/<messageCode>.html` that the documentation
		// server answers from.
		Files.writeString(Files.createDirectories(documentation.resolve(check)).resolve(messageCode + ".html"), html);
	}

	/** Asks the project's route (or, without project, the Checks Browser's route) for the check's description. */
	private static HttpResponse<String> fetch(String project, String checkId) throws Exception {
		// The check id is URL-encoded, so a colon arrives as `%3A`. The finding message is always
		// sent empty.
		return call("POST", ROUTE + (project == null ? "" : project),
				"check-id=" + URLEncoder.encode(checkId, StandardCharsets.UTF_8) + "&finding-message=");
	}

	private static HttpResponse<String> call(String method, String path, String form) throws Exception {
		// The credentials match the admin key given to `TestServer.start`.
		return server.send(method, path, "admin:admin-key", "application/x-www-form-urlencoded", form);
	}
}
