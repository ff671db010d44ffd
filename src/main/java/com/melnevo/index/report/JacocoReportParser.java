/*
 * Turns an in-memory JaCoCo XML report into a map from package-relative source path to the set of
 * line numbers with covered instructions. It builds a DOM first, then walks package, sourcefile
 * and line elements in that nesting. Both XML errors and unreadable numbers surface as
 * IOException, so callers handle a single failure type.
 */
package com.melnevo.index.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a JaCoCo XML coverage report ({@link EReportFormat#JACOCO}): the lines that tests executed (a {@code line}
 * element with covered instructions {@code ci > 0}) of each source file, by the file's path within its package
 * ({@code <package name>/<sourcefile name>}).
 */
public final class JacocoReportParser {

	private JacocoReportParser() {
	}

	/** Returns the executed lines of each source file of the report. */
	public static Map<String, Set<Integer>> parseCoveredLines(byte[] report) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Loading of external DTDs and resolution of external entities are turned off, so the
			// result depends only on the given bytes.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new ByteArrayInputStream(report));
		} catch (ParserConfigurationException | SAXException e) {
			// Only configuration and syntax errors are wrapped here; an IOException from parse
			// propagates unchanged.
			throw new IOException("Not a JaCoCo XML report: " + e.getMessage(), e);
		}
		Map<String, Set<Integer>> coveredLines = new HashMap<>();
		NodeList packages = document.getElementsByTagName("package");
		for (int i = 0; i < packages.getLength(); i++) {
			Element packageElement = (Element) packages.item(i);
			String packageName = packageElement.getAttribute("name");
			NodeList sourceFiles = packageElement.getElementsByTagName("sourcefile");
			for (int j = 0; j < sourceFiles.getLength(); j++) {
				Element sourceFile = (Element) sourceFiles.item(j);
				String path = sourceFile.getAttribute("name");
				// In the default package the name is empty, so the path is just the file name,
				// e.g. "Main.java", not "/Main.java".
				if (!packageName.isEmpty()) {
					path = packageName + "/" + path;
				}
				// Files with no covered line still get an empty set, and a path seen twice merges
				// its lines.
				Set<Integer> lines = coveredLines.computeIfAbsent(path, key -> new HashSet<>());
				NodeList lineElements = sourceFile.getElementsByTagName("line");
				for (int k = 0; k < lineElements.getLength(); k++) {
					Element line = (Element) lineElements.item(k);
					// For example, ci="0" skips the line while ci="3" with nr="12" adds 12; a
					// missing ci is "" and fails the whole parse.
					if (parseInt(line.getAttribute("ci")) > 0) {
						lines.add(parseInt(line.getAttribute("nr")));
					}
				}
			}
		}
		return coveredLines;
	}

	private static int parseInt(String value) throws IOException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number in JaCoCo report: " + value, e);
		}
	}
}
