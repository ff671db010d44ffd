package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import com.melnevo.stubs.s3.S3StandIn;

/**
 * The test gap routes on a Git project whose second commit changes the methods b and c of four, with JaCoCo coverage
 * uploaded to the S3 stand-in for each commit (the second covers b): b is a tested change, c a test gap, a and d are
 * unchanged since the first commit.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TgaServicesTest {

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

				public int d() {
					return 4;
				}
			}
			""";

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
		// Committed before the baseline, so the test code is unchanged in every range asked for.
		GitTestProject.commit(git, repository, "src/test/java/com/x/CalcTest.java",
				"package com.x;\nclass CalcTest {\n\tvoid testB() {\n\t\tnew Calc().b();\n\t}\n}\n", "Test");
		baseline = GitTestProject.commit(git, repository, file, CODE.formatted(2, 3), "Add").getCommitTime() * 1000L;
		end = GitTestProject.commit(git, repository, file, CODE.formatted(20, 30), "Change").getCommitTime() * 1000L;
		upload(baseline + 100, 5, 17);
		upload(end + 100, 9);
		s3 = new S3StandIn(0, directory.resolve("s3"), "access", "reports");
		server = GitTestProject.startServer(new IndexLayer(), directory, repository, GitTestProject.JAVA_PROFILE,
				"\"Test-code path pattern\": \"src/test/**\",", GitTestProject.backendSettings(s3),
				"\"externalStorageBackend\": \"main\",");
		// Waits until analysis shows c as the only gap among b and c.
		GitTestProject.await(() -> get("test-gaps/percentage?baseline=main:" + baseline).equals("0.5"));
	}

	/** Puts a zip with a JaCoCo report that covers the lines of Calc.java into the bucket at the timestamp. */
	private void upload(long timestamp, int... lines) throws Exception {
		Path zip = directory.resolve("s3/reports/uploads/demo/__branches__/main/__timestamps__/" + timestamp
				+ "/__partitions__/unit-tests/__reports__/report.zip");
		Files.createDirectories(zip.getParent());
		StringBuilder report = new StringBuilder("""
				<?xml version="1.0" encoding="UTF-8"?><!DOCTYPE report PUBLIC "-//JACOCO//DTD Report 1.1//EN" "report.dtd">
				<report name="demo"><package name="com/x"><class name="com/x/Calc" sourcefilename="Calc.java"/>
				<sourcefile name="Calc.java">""");
		for (int line : lines) {
			report.append("<line nr=\"").append(line).append("\" mi=\"0\" ci=\"2\" mb=\"0\" cb=\"0\"/>");
		}
		report.append("<line nr=\"13\" mi=\"2\" ci=\"0\" mb=\"0\" cb=\"0\"/></sourcefile></package></report>");
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
			entries.putNextEntry(new ZipEntry("JACOCO/jacoco.xml"));
			entries.write(report.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@AfterAll
	void stopServer() throws Exception {
		if (server != null) {
			server.server().stopServer();
		}
		s3.close();
	}

	/**
	 * The share of test gaps among the changed methods (coverage uploaded after the end does not count), of methods not
	 * executed since the baseline; a baseline after the end is refused.
	 */
	@Test
	void percentage() throws Exception {
		// b is tested and c is not, so one of two changed methods is a gap.
		assertEquals("0.5", get("test-gaps/percentage?baseline=main:" + baseline + "&end=main:" + (end + 100)));
		// With end at the second commit, the upload 100 later falls outside, so b and c both count
		// as untested.
		assertEquals("1.0", get("test-gaps/percentage?baseline=main:" + baseline + "&end=main:" + end));
		// Nothing has changed since end, so there are no gaps.
		assertEquals("0.0", get("test-gaps/percentage?baseline=main:" + end));
		// Execution-only since end counts only the upload after end, which executes b alone; 0.8
		// is the share of methods left unexecuted.
		assertEquals("0.8", get("test-gaps/percentage?baseline=main:" + end + "&execution-only=true"));
		// A baseline one after end is refused.
		assertEquals(400, call("test-gaps/percentage?baseline=main:" + (end + 1) + "&end=main:" + end).statusCode());
	}

	/** The metric table of a path and of the paths below it, which are test code if a test-code pattern matches. */
	@Test
	void metrics() throws Exception {
		String table = get("test-gaps/metrics?baseline=main:" + baseline + "&uniform-path=src/main/java/com/x");
		assertTrue(table.startsWith("[{\"path\":{\"uniformPath\":\"src/main/java/com/x\",\"file\":false}"), table);
		// a and d are unchanged, b is tested and c is the single test gap.
		assertTrue(table.contains("{\"figure\":\"TEST_GAP_STATES\",\"value\":{\"stateCounts\":"
				+ "{\"UNCHANGED\":2,\"TESTED_CHANGE\":1,\"UNTESTED_CHANGE\":1}}},"
				+ "{\"figure\":\"NUMBER_OF_TEST_GAPS\",\"value\":{\"value\":1}}"), table);
		assertTrue(table.contains("\"uniformPath\":\"src/main/java/com/x/Calc.java\",\"file\":true"), table);
		String src = get("test-gaps/metrics?baseline=main:" + baseline + "&uniform-path=src");
		assertTrue(src.contains("\"TEST_GAP_CHURN\",\"value\":{\"stateCounts\":{\"UNCHANGED\":1}}}],\"testCode\":true}"), src);
		assertTrue(src.contains("{\"uniformPath\":\"src/main\",\"file\":false}"), src);
		assertTrue(src.contains("\"testCode\":false},{\"path\":{\"uniformPath\":\"src/test\""), src);
		String changedOnly = get("test-gaps/metrics?baseline=main:" + baseline + "&exclude-unchanged-methods=true");
		assertTrue(changedOnly.contains("{\"TESTED_CHANGE\":1,\"UNTESTED_CHANGE\":1}"), changedOnly);
	}

	/** The CSV lists each method with its state, lines and link. */
	@Test
	void csv() throws Exception {
		String csv = get("test-gaps.csv?baseline=main:" + baseline);
		String path = "src/main/java/com/x/Calc.java";
		assertTrue(csv.startsWith("Uniform Path;Method Name;Method Region Lines;Method Region Offsets;Test State;"
				+ "File Name;Link"), csv);
		assertTrue(csv.contains(path + ";b;[8-10];"), csv);
		assertTrue(csv.contains("Tested change;Calc.java;"), csv);
		assertTrue(csv.contains(";c;[12-14];"), csv);
		assertTrue(csv.contains("Untested change;Calc.java;"), csv);
		// Three unchanged rows: a, d and the test code's method. The header contains no
		// "Unchanged".
		assertEquals(3, csv.split("Unchanged").length - 1, csv);
		String executions = get("test-gaps.csv?baseline=main:" + end + "&execution-only=true");
		assertTrue(executions.contains("Execution State") && executions.contains(";b;[8-10];"), executions);
	}

	private HttpResponse<byte[]> call(String route) throws Exception {
		return server.callAsAdmin("GET", "/api/projects/demo/" + route, "admin-key");
	}

	private String get(String route) throws Exception {
		return new String(call(route).body(), StandardCharsets.UTF_8).strip();
	}
}
