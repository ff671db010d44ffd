package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.conqat.engine.core.configuration.EFeatureToggle;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitTestProject;
import com.melnevo.server.TestServer;
import com.melnevo.stubs.s3.S3StandIn;

/**
 * The test impact routes on a Git project whose second commit changes the methods b and c of Calc, with testwise
 * coverage and JUnit reports uploaded to the S3 stand-in for each commit: at the first, testB executed b and testC
 * executed a and c; at the second, only testB ran (and testE, without coverage).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TestImpactServicesTest {

	private static final String CODE = """
			package com.x;

			public class Calc {
				public int a() {
					return 1;
				}

				public int b() {
					return %d;
				}

				public int c() {
					return %d;
				}
			}
			""";

	/**
	 * testB calls Calc's b and uses 20. testC never mentions Calc, though its coverage lists a and
	 * c. The related-tests search ranks them by this implementation text.
	 */
	private static final String CALC_TEST = """
			package com.x;

			import org.junit.jupiter.api.Test;

			class CalcTest {
				@Test
				void testB() {
					assertEquals(20, new Calc().b());
				}

				@Test
				void testC() {
					assertEquals(3, Math.max(3, 1));
				}
			}
			""";

	private static final String TEST_B = "{\"uniformPath\": \"com/x/CalcTest/testB\", \"duration\": 0.5, "
			+ "\"paths\": [{\"path\": \"com/x\", \"files\": [{\"fileName\": \"Calc.java\", \"coveredLines\": \"9\"}]}]}";

	private Path directory;

	private S3StandIn s3;

	private TestServer server;

	/** The timestamp of the first commit, the baseline. */
	private long baseline;

	/** The timestamp of the second commit. */
	private long end;

	@BeforeAll
	void startServer(@TempDir Path directory) throws Exception {
		this.directory = directory;
		Path repository = directory.resolve("repository");
		Git git = GitTestProject.initRepository(repository);
		String file = "src/main/java/com/x/Calc.java";
		GitTestProject.commit(git, repository, "src/test/java/com/x/CalcTest.java", CALC_TEST, "Test");
		baseline = GitTestProject.commit(git, repository, file, CODE.formatted(2, 3), "Add").getCommitTime() * 1000L;
		end = GitTestProject.commit(git, repository, file, CODE.formatted(20, 30), "Change").getCommitTime() * 1000L;
		upload(baseline + 100, TEST_B + ", {\"uniformPath\": \"com/x/CalcTest/testC\", \"duration\": 1.2, \"paths\": "
				+ "[{\"path\": \"com/x\", \"files\": [{\"fileName\": \"Calc.java\", \"coveredLines\": \"5,12-13\"}]}]}", "");
		// At end only testB has coverage. testE ran for 2 s without coverage, and testF was
		// skipped.
		upload(end + 100, TEST_B, "<testcase classname=\"com.x.CalcTest\" name=\"testE\" time=\"2\"/>"
				+ "<testcase classname=\"com.x.CalcTest\" name=\"testF\"><skipped/></testcase>");
		s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports");
		// Set before the server starts and cleared after it stops; relatedTests switches it off
		// and on again.
		System.setProperty(EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId(), "true");
		server = GitTestProject.startServer(new IndexLayer(), directory, repository, GitTestProject.JAVA_PROFILE,
				"\"Test-code path pattern\": \"src/test/**\",", GitTestProject.backendSettings(s3),
				"\"externalStorageBackend\": \"main\",");
		// Waits until b counts as tested and c as untested.
		GitTestProject.await(() -> get("test-gaps/percentage?baseline=main:" + baseline).equals("0.5"));
	}

	/** Puts a zip with the testwise coverage of the tests and a JUnit report of the test cases into the bucket. */
	private void upload(long timestamp, String tests, String testCases) throws Exception {
		Path zip = directory.resolve("s3/reports/uploads/demo/__branches__/main/__timestamps__/" + timestamp
				+ "/__partitions__/unit-tests/__reports__/report.zip");
		Files.createDirectories(zip.getParent());
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
			entries.putNextEntry(new ZipEntry("TESTWISE_COVERAGE/coverage.json"));
			entries.write(("{\"tests\": [" + tests + "]}").getBytes(StandardCharsets.UTF_8));
			entries.putNextEntry(new ZipEntry("JUNIT/TEST-com.x.CalcTest.xml"));
			entries.write(("<testsuite name=\"com.x.CalcTest\">" + testCases + "</testsuite>")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	@AfterAll
	void stopServer() throws Exception {
		System.clearProperty(EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId());
		if (server != null) {
			server.server().stopServer();
		}
		s3.close();
	}

	/** The methods that the queried tests executed, with their lines at the commit; a broken query is refused. */
	@Test
	void executedMethods() throws Exception {
		String route = "test-query/executed-methods.csv?query=";
		assertEquals("""
				test;file-path;method-name;start-line;end-line
				com/x/CalcTest/testC;src/main/java/com/x/Calc.java;a;4;6
				com/x/CalcTest/testC;src/main/java/com/x/Calc.java;c;12;14""",
				sortedLines(get(route + encode("uniformPath ~ \"com/x/.*C\""))));
		// testB appears in exactly one row, for b.
		assertEquals(2, get(route + encode("partition = \"unit-tests\"")).split("testB").length);
		// testE has no coverage, so only the header line remains.
		assertEquals(1, get(route + encode("uniformPath = \"com/x/CalcTest/testE\"")).lines().count());
		// A query on name is refused with 400.
		assertEquals(400, call(route + encode("name = \"testB\"")).statusCode());
	}

	/** The untested change c with the test whose coverage executed it. */
	@Test
	void overlay() throws Exception {
		assertEquals("{\"methodLocations\":[{\"uniformPath\":\"src/main/java/com/x/Calc.java\",\"region\":"
				+ "{\"start\":106,\"end\":137}}],\"testsCoveringMethods\":[{\"testsByPartition\":"
				+ "{\"unit-tests\":[\"-test-execution-/com/x/CalcTest/testC\"]}}]}",
				get("overlay-tests?baseline=main:" + baseline));
		assertEquals("{\"methodLocations\":[],\"testsCoveringMethods\":[]}",
				get("overlay-tests?baseline=main:" + baseline + "&all-partitions=false"));
	}

	/**
	 * A minimization job with tests added by name, by query and from the tests impacted by the changes: started, it
	 * ranks testB (b in 0.5 s) before testC (a and c in 1.2 s) and drops testE (no coverage); the CSV keeps what fits
	 * into the time budget. Its list is saved and loaded into a second job by name, which an unknown name to replace its
	 * tests with leaves as it is; the risks are the changed methods.
	 */
	@Test
	void minimization() throws Exception {
		// The job id comes back as a JSON string, so the quotes are stripped. An end of end+100
		// includes the second upload.
		String job = send("POST", "minimized-tests/jobs?end=main:" + (end + 100), null).replace("\"", "");
		String tests = "minimized-tests/jobs/" + job + "/tests";
		assertEquals("1", send("POST", tests, "[\"-test-execution-/com/x/CalcTest/testE\"]"));
		assertEquals("1", send("PUT", tests + "?query=" + encode("uniformPath = \"com/x/CalcTest/testB\""), null));
		assertEquals("1", send("PUT", "minimized-tests/jobs/" + job + "/tests-from-impacted?baseline=main:" + baseline
				+ "&end=main:" + (end + 100), null));
		send("POST", "minimized-tests/jobs/" + job + "/start", null);
		GitTestProject.await(() -> get("minimized-tests/jobs/" + job).contains("\"status\":\"DONE\""));
		String ranked = get(tests);
		assertTrue(ranked.matches("\\[\\{\"uniformPath\":\"-test-execution-/com/x/CalcTest/testB\".*\"rank\":1,.*"
				+ "\"uniformPath\":\"-test-execution-/com/x/CalcTest/testC\".*\"rank\":2,.*"), ranked);
		assertEquals(2, ranked.split("uniformPath").length - 1, ranked);
		// The budget of 1000 ms fits testB's 500 ms but not testC's 1.2 s on top of it.
		assertEquals("Test Path;Partition;Duration;Additionally Covered Methods\ncom/x/CalcTest/testB;unit-tests;500ms;1",
				get(tests + "/csv?timeBudgetMillis=1000"));
		// Three regions: b from testB, and a and c from testC.
		assertEquals(3, get(tests + "/additional-coverage").split("\"start\"").length - 1);
		assertEquals("2", send("POST", tests + "/save-as-named-list", "smoke"));
		String other = send("POST", "minimized-tests/jobs?end=main:" + (end + 100), null).replace("\"", "");
		assertEquals("2", send("POST", "minimized-tests/jobs/" + other + "/tests/load-from-named-list?testListName=smoke",
				null));
		// Called directly because send fails on any status of 300 or above. The unknown list
		// leaves the job's two tests in place, as the next check shows.
		assertEquals(404, server.send("POST", "/api/projects/demo/minimized-tests/jobs/" + other
				+ "/tests/load-from-named-list?testListName=unknown&replaceTests=true", "admin:admin-key", "text/plain",
				null).statusCode());
		assertEquals(2, get("minimized-tests/jobs/" + other + "/tests").split("uniformPath").length - 1);
		String risks = get("minimized-tests/risks?baseline=main:" + baseline + "&end=main:" + end);
		assertEquals(2, risks.split("Calc.java").length - 1, risks);
		assertEquals(404, call("minimized-tests/jobs/unknown/tests").statusCode());
	}

	/**
	 * The tests related to the changes b and c (current, CSV, legacy and requirement routes): testB, whose
	 * implementation calls Calc's b, ranks above testC; testE has no implementation in the test code. An end commit
	 * not yet analysed answers 412 if asked to, and without the feature toggle the search answers 400.
	 */
	@Test
	void relatedTests() throws Exception {
		String options = "?baseline=main:" + baseline + "&end=main:" + (end + 100);
		String related = get("tests/related-to" + options + "&provide-top-contributing-terms=true");
		assertTrue(related.matches("\\{\"matchingTestImplementations\":\\[\\{\"uniformPath\":"
				+ "\"src/test/java/com/x/CalcTest.java/testB\".*\"matchExplanation\":\"\\{20=.*, calc=.*"
				+ "\"uniformPath\":\"src/test/java/com/x/CalcTest.java/testC\".*\"matchingTestsWithoutCovering\":2,.*"),
				related);
		// The same search with the baseline given as a bare timestamp gives the identical answer.
		assertEquals(related, new String(server.callAsAdmin("GET", "/api/v2026.5/projects/demo/tests/related-to?baseline="
				+ baseline + "&end=main:" + (end + 100) + "&provide-top-contributing-terms=true", "admin-key").body(),
				StandardCharsets.UTF_8).strip());
		String csv = get("tests/related-to/csv" + options + "&limit=1");
		// limit=1 leaves only testB. The explanation is empty without top terms.
		assertTrue(csv.matches("Test Path;Score;Explanation\nsrc/test/java/com/x/CalcTest.java/testB;\\d+\\.\\d\\d;\\{}"), csv);
		assertTrue(send("POST", "tests/related-to/requirement?end=main:" + (end + 100), "Calc b returns 20")
				.startsWith("{\"matchingTestImplementations\":[{\"uniformPath\":\"src/test/java/com/x/CalcTest.java/testB\""));
		// 86,400,000 ms is one day past end, a commit not yet analysed, so ensure-processed
		// answers 412.
		assertEquals(412, call("tests/related-to?ensure-processed=true&end=main:" + (end + 86_400_000)).statusCode());
		// The toggle is read per request: once it is cleared, the search answers 400. It is set
		// again so later tests in this instance keep it.
		System.clearProperty(EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId());
		assertEquals(400, call("tests/related-to" + options).statusCode());
		System.setProperty(EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId(), "true");
	}

	/**
	 * An embedding-clustering suggestion job lists the tests with coverage at its end commit; run by the suggestion
	 * trigger, it ranks testB before testC, which the duration budget then leaves out. An unknown job answers 404.
	 */
	@Test
	void testSuggestions() throws Exception {
		String route = "test-suggestions/embedding-clustering/jobs";
		String job = send("POST", route + "?start-immediately=true&end=main:" + (end + 100), null).replace("\"", "");
		GitTestProject.await(() -> get(route + "/" + job).contains("\"status\":\"DONE\""));
		// totalTests counts testB and testC; testE has no coverage.
		assertTrue(get(route + "/" + job).contains("\"resultSummary\":{\"retainedTestCoverage\":1.0,\"totalTests\":2,"),
				get(route + "/" + job));
		String ranked = get(route + "/" + job + "/tests");
		assertTrue(ranked.matches("\\[\\{\"uniformPath\":\"-test-execution-/com/x/CalcTest/testB\".*\"rank\":1,.*"
				+ "\"uniformPath\":\"-test-execution-/com/x/CalcTest/testC\".*\"rank\":2,.*"), ranked);
		// The 1000 ms budget holds testB's 500 but not testC's 1200 as well.
		assertEquals("Test Implementation Path;Max. Duration;Additional Coverage\n-test-execution-/com/x/CalcTest/testB;500;0",
				get(route + "/" + job + "/tests.csv?max-duration-ms=1000"));
		assertEquals("false", get("test-suggestions/embedding-clustering/embedding-model-configured"));
		// Called directly because send would fail the test on this 400.
		assertEquals(400, server.callAsAdmin("POST", "/api/projects/demo/" + route + "?hac-target-cluster-count=0",
				"admin-key").statusCode());
		assertEquals(404, call(route + "/unknown").statusCode());
	}

	private String send(String method, String route, String body) throws Exception {
		HttpResponse<String> response = server.send(method, "/api/projects/demo/" + route, "admin:admin-key",
				body != null && body.startsWith("[") ? "application/json" : "text/plain", body);
		// Any status of 300 or above fails the test, with the status and body in the message.
		assertTrue(response.statusCode() < 300, response.statusCode() + " " + response.body());
		return response.body().strip();
	}

	private static String sortedLines(String text) {
		// Keeps the header first and sorts the rows, so assertions do not depend on the order the
		// server writes them.
		return String.join("\n", text.lines().sorted((first, second) -> first.startsWith("test;") ? -1
				: second.startsWith("test;") ? 1 : first.compareTo(second)).toList());
	}

	private static String encode(String query) {
		return URLEncoder.encode(query, StandardCharsets.UTF_8);
	}

	private HttpResponse<byte[]> call(String route) throws Exception {
		return server.callAsAdmin("GET", "/api/projects/demo/" + route, "admin-key");
	}

	private String get(String route) throws Exception {
		return new String(call(route).body(), StandardCharsets.UTF_8).strip();
	}
}
