package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.polarion.PolarionStandIn;
import com.melnevo.stubs.s3.S3StandIn;

/**
 * The test gaps and risks of an issue on a project with a Git and a Polarion connector on {@code main}: the commit
 * "REQ-1: …" changes b and c, "REQ-2 …" changes d, a commit without id changes a; JaCoCo coverage uploaded after them
 * executes b.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IssueTgaServicesTest {

	/**
	 * Each %d fills a method's return value, so a commit changes exactly the methods whose number
	 * it alters. Counting lines, a() spans 4-6, b() 8-10, c() 12-14 and d() 16-18.
	 */
	private static final String CODE = """
			package com.x;

			public class Calc {
				public int a() {
					return %d;
				}

				public int b() {
					return %d;
				}

				public int c() {
					return %d;
				}

				public int d() {
					return %d;
				}
			}
			""";

	private static final String WORK_ITEMS = """
			{"alm": {"types": {"requirement": "Requirement"}, "workItems": [
			  {"id": "REQ-1", "attributes": {"type": "requirement", "title": "Discount", "status": "open"}},
			  {"id": "REQ-2", "attributes": {"type": "requirement", "title": "Rounding", "status": "open"}}]}}""";

	private S3StandIn s3;

	private PolarionStandIn polarion;

	private TestServer server;

	/** The timestamp of the commit of REQ-1. */
	private long req1;

	@BeforeAll
	void startServer(@TempDir Path directory) throws Exception {
		Path repository = directory.resolve("repository");
		Git git = GitTestProject.initRepository(repository);
		String file = "src/main/java/com/x/Calc.java";
		GitTestProject.commit(git, repository, file, CODE.formatted(1, 2, 3, 4), "Add calc");
		// Only b (2 to 20) and c (3 to 30) change here. The commit time is multiplied by 1000 so
		// that it matches the timestamps the risks route reports and its baseline parameter takes.
		req1 = GitTestProject.commit(git, repository, file, CODE.formatted(1, 20, 30, 4), "REQ-1: discount in percent")
				.getCommitTime() * 1000L;
		GitTestProject.commit(git, repository, file, CODE.formatted(1, 20, 30, 40), "REQ-2 rounding");
		// Tidy changes only a and names no issue.
		long last = GitTestProject.commit(git, repository, file, CODE.formatted(10, 20, 30, 40), "Tidy")
				.getCommitTime() * 1000L;
		// The upload folder's timestamp is 100 past the last commit, so the coverage counts as
		// taken after every change.
		Path zip = directory.resolve("s3/reports/uploads/demo/__branches__/main/__timestamps__/" + (last + 100)
				+ "/__partitions__/unit-tests/__reports__/report.zip");
		Files.createDirectories(zip.getParent());
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
			entries.putNextEntry(new ZipEntry("JACOCO/jacoco.xml"));
			entries.write(("<report name=\"demo\"><package name=\"com/x\"><sourcefile name=\"Calc.java\">"
					+ "<line nr=\"9\" mi=\"0\" ci=\"2\" mb=\"0\" cb=\"0\"/></sourcefile></package></report>")
					.getBytes(StandardCharsets.UTF_8));
		}
		Files.writeString(directory.resolve("items.json"), WORK_ITEMS);
		s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports");
		polarion = new PolarionStandIn(0, "token", directory.resolve("items.json"));
		Path projects = Files.createDirectories(directory.resolve("projects"));
		Files.writeString(projects.resolve("demo.json"), """
				{"version": "PROJECT_CONFIGURATION_VERSION_50", "content": {"publicIds": ["demo"],
				 "externalStorageBackend": "main",
				 "profiles": {"Default": {"version": "ANALYSIS_PROFILE_VERSION_195", "content": %s}},
				 "connectors": [{"type": "Git", "options": {"Repository identifier": "code", "Account": "repo",
				   "Default branch name": "main", "Polling interval": "1"}},
				  {"type": "Polarion", "options": {"Repository identifier": "polarion", "Account": "alm",
				   "Project ID": "alm", "Polling interval": "1"}}]}}""".formatted(GitTestProject.JAVA_PROFILE));
		Properties settings = GitTestProject.backendSettings(s3);
		settings.setProperty("projects.directory", projects.toString());
		settings.setProperty("credentials.repo.uri", repository.toUri().toString());
		settings.setProperty("credentials.alm.uri", polarion.getUrl());
		settings.setProperty("credentials.alm.password", "token");
		server = TestServer.start(new IndexLayer(), "admin-key", settings);
		// REQ-1 changed b and c, and only b is covered, so the percentage reaches 1 of 2 = 0.5
		// once Git, Polarion and the coverage are all processed.
		GitTestProject.await(() -> get("test-gaps/percentage?issue-id=polarion/REQ-1").equals("0.5"));
	}

	@AfterAll
	void stopServer() throws Exception {
		// The null check lets cleanup run even if setup failed before the server started.
		if (server != null) {
			server.server().stopServer();
		}
		polarion.close();
		s3.close();
	}

	/**
	 * The test gaps of REQ-1 are its methods b (tested after its change) and c (a test gap); an issue that is unknown
	 * or has no linked commit answers 404, a malformed issue id 400.
	 */
	@Test
	void testGapsOfIssue() throws Exception {
		String csv = get("test-gaps.csv?issue-id=polarion/REQ-1");
		assertTrue(csv.contains(";b;[8-10];") && csv.contains("Tested change;"), csv);
		assertTrue(csv.contains(";c;[12-14];") && csv.contains("Untested change;"), csv);
		// The three lines are the CSV header plus the rows for b and c; a and d are missing
		// because REQ-1 did not change them.
		assertEquals(3, csv.split("\n").length, csv);
		assertEquals(404, call("test-gaps/percentage?issue-id=polarion/REQ-9").statusCode());
		// code is the Git connector's repository identifier, not Polarion's, so REQ-1 is not found
		// under it.
		assertEquals(404, call("test-gaps/percentage?issue-id=code/REQ-1").statusCode());
		// An id without the connection prefix and slash is rejected as malformed before any
		// lookup.
		HttpResponse<byte[]> malformed = call("test-gaps/percentage?issue-id=REQ-1");
		assertEquals(400, malformed.statusCode());
		String message = new String(malformed.body(), StandardCharsets.UTF_8);
		assertTrue(message.contains("'<connection id>/<issue id>' but got 'REQ-1'"), message);
	}

	/**
	 * The risks of an issue query are the methods that the issue's commit changed, with the issue; the risks since a
	 * baseline name the issue of each method's last change, if its commit names one.
	 */
	@Test
	void risksOfIssueQuery() throws Exception {
		String risks = get("minimized-tests/risks?baseline=main:HEAD&end=main:HEAD&issue-query="
				+ URLEncoder.encode("id = \"polarion/REQ-1\"", StandardCharsets.UTF_8));
		// Either changed method may be listed first, so the first region's start accepts either of
		// two values; the list must end with req1's timestamp paired with REQ-1.
		assertTrue(risks.matches("\\[\\{\"first\":\\{\"uniformPath\":\"src/main/java/com/x/Calc.java\","
				+ "\"region\":\\{\"start\":(72|107),.*\\{\"first\":" + req1 + ",\"second\":\\[\"polarion/REQ-1\"\\]\\}\\]\\}\\]"),
				risks);
		// Splitting on the issue array and subtracting one counts its occurrences: one each for b
		// and c.
		assertEquals(2, risks.split("\\[\"polarion/REQ-1\"\\]").length - 1, risks);
		// Since REQ-1's commit, d was changed by REQ-2 and a by Tidy, so their last changes are
		// what get reported.
		String sinceBaseline = get("minimized-tests/risks?baseline=main:" + req1);
		assertTrue(sinceBaseline.matches(".*\"start\":142,\"end\":173\\}\\},\"second\":\\[\\{\"first\":\\d+,"
				+ "\"second\":\\[\"polarion/REQ-2\"\\]\\}.*"), sinceBaseline);
		// Tidy names no issue, so this method's last change comes with an empty issue list.
		assertTrue(sinceBaseline.matches(".*\"start\":37,\"end\":68\\}\\},\"second\":\\[\\{\"first\":\\d+,"
				+ "\"second\":\\[\\]\\}.*"), sinceBaseline);
	}

	private HttpResponse<byte[]> call(String route) throws Exception {
		return server.callAsAdmin("GET", "/api/projects/demo/" + route, "admin-key");
	}

	private String get(String route) throws Exception {
		// The body is decoded as UTF-8 and stripped so plain answers such as "0.5" compare
		// exactly.
		return new String(call(route).body(), StandardCharsets.UTF_8).strip();
	}
}
