package com.melnevo.index.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.conqat.lib.commons.uniformpath.EUniformPathType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the tests of test reports: JUnit XML reports ({@link EReportFormat#JUNIT}: each {@code testcase} that was not
 * skipped, named {@code <classname with / for .>/<name>}, with its {@code time} in seconds) and testwise coverage
 * ({@link EReportFormat#TESTWISE_COVERAGE}: JSON {@code {"tests": [{"uniformPath", "duration" (seconds), "paths":
 * [{"path" (package path), "files": [{"fileName", "coveredLines": "3-5,8"}]}]}]}}, covered lines by the file's path
 * within its package as in JaCoCo reports).
 */
public final class TestReportParser {

	private TestReportParser() {
	}

	/**
	 * A test of a report.
	 *
	 * @param testPath the test execution path of the test
	 * @param durationMs the duration of its execution in milliseconds
	 * @param coveredLines the lines it executed by the file's path within its package (empty for JUnit)
	 */
	public record ReportedTest(String testPath, long durationMs, Map<String, Set<Integer>> coveredLines) {
	}

	/** Returns the tests that a JUnit XML report ran. */
	public static List<ReportedTest> parseJUnit(byte[] report) throws IOException {
		NodeList testCases;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			testCases = factory.newDocumentBuilder().parse(new ByteArrayInputStream(report))
					.getElementsByTagName("testcase");
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Not a JUnit XML report: " + e.getMessage(), e);
		}
		List<ReportedTest> tests = new ArrayList<>();
		for (int i = 0; i < testCases.getLength(); i++) {
			Element testCase = (Element) testCases.item(i);
			// A testcase with a skipped element anywhere below it is left out.
			if (testCase.getElementsByTagName("skipped").getLength() == 0) {
				String time = testCase.getAttribute("time");
				// For example, classname "com.x.FooTest" and name "testBar" give the marker
				// segment followed by "/com/x/FooTest/testBar". A missing time counts as 0 ms.
				tests.add(new ReportedTest(toTestPath(testCase.getAttribute("classname").replace('.', '/') + "/"
						+ testCase.getAttribute("name")), time.isEmpty() ? 0 : toMillis(time), Map.of()));
			}
		}
		return tests;
	}

	/** Returns the tests of a testwise coverage report with the lines each executed. */
	public static List<ReportedTest> parseTestwiseCoverage(byte[] report) throws IOException {
		List<ReportedTest> tests = new ArrayList<>();
		// A report without "tests" yields an empty list, because path() returns a node with no
		// elements.
		for (JsonNode test : new ObjectMapper().readTree(report).path("tests")) {
			Map<String, Set<Integer>> coveredLines = new HashMap<>();
			for (JsonNode path : test.path("paths")) {
				// An empty package path adds no prefix, so default-package files key by their bare
				// name, as in JaCoCo reports.
				String prefix = path.path("path").asText().isEmpty() ? "" : path.path("path").asText() + "/";
				for (JsonNode file : path.path("files")) {
					Set<Integer> lines = coveredLines.computeIfAbsent(prefix + file.path("fileName").asText(),
							key -> new HashSet<>());
					for (String range : file.path("coveredLines").asText().split(",")) {
						addRange(lines, range.strip());
					}
				}
			}
			tests.add(new ReportedTest(toTestPath(test.path("uniformPath").asText()),
					toMillis(test.path("duration").asText("0")), coveredLines));
		}
		return tests;
	}

	private static void addRange(Set<Integer> lines, String range) throws IOException {
		if (range.isEmpty()) {
			return;
		}
		try {
			int separator = range.indexOf('-');
			int first = Integer.parseInt(separator < 0 ? range : range.substring(0, separator));
			// A single number adds just that line. A range whose last line is below its first adds
			// nothing. A leading minus, as in "-3", fails with an IOException.
			int last = separator < 0 ? first : Integer.parseInt(range.substring(separator + 1));
			for (int line = first; line <= last; line++) {
				lines.add(line);
			}
		} catch (NumberFormatException e) {
			throw new IOException("Invalid line range in testwise coverage: " + range, e);
		}
	}

	private static String toTestPath(String testName) {
		return EUniformPathType.TEST_EXECUTION.getMarkerSegment() + "/" + testName;
	}

	private static long toMillis(String seconds) throws IOException {
		try {
			// Seconds are rounded to whole ms. For example, "0.0125" becomes 13.
			return Math.round(Double.parseDouble(seconds) * 1000);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid test duration: " + seconds, e);
		}
	}
}
