package com.melnevo.service.findings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.lib.commons.string.StringUtils;

/** Helpers of the services that verify or debug the setup of an external tool. */
public final class SetupVerificationServiceUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private SetupVerificationServiceUtils() {
	}

	/**
	 * Appends which executable of the tool is used (and the setting that names it), the version it reports and the
	 * expected version.
	 */
	public static void printVersionInformation(StringBuilder message, String toolName, String executable,
			String expectedVersion, String settingName) {
		message.append("Checking the ").append(toolName).append(" executable ").append(executable)
				.append(" (set by ").append(settingName).append(").\n");
		try {
			// Merging stderr into stdout captures a version that the tool prints on either stream.
			Process process = new ProcessBuilder(executable, "--version").redirectErrorStream(true).start();
			// The output is read to its end before waitFor. A process that fills its output pipe
			// therefore cannot block the wait.
			String version = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
			// A non-zero exit code is reported, not thrown, so the caller still reads the version
			// text.
			message.append("Found version (exit code ").append(process.waitFor()).append("): ").append(version)
					.append("\n");
		} catch (IOException e) {
			message.append("The executable cannot be run: ").append(e.getMessage()).append("\n");
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
			message.append("Interrupted\n");
		}
		// Appended on every path, including a failed start, so the expected version is always
		// shown.
		message.append("Expected version: ").append(expectedVersion).append("\n");
	}

	/** Creates the directory, or empties it if it exists, and returns it. */
	public static File setupCleanTargetDir(String path) throws IOException {
		// Null or empty paths are rejected before the file system is touched.
		if (StringUtils.isEmpty(path)) {
			throw new IllegalArgumentException("No target directory given");
		}
		File directory = new File(path);
		if (directory.exists()) {
			// Only the contents are removed. forceMkdir then creates the directory, and any
			// missing parents, when it did not exist.
			FileUtils.cleanDirectory(directory);
		}
		FileUtils.forceMkdir(directory);
		return directory;
	}

	/**
	 * Returns one line per finding, each ended by a line break: a tab, its message, {@code at} and its location
	 * ({@code path:first-last}).
	 */
	public static String formatFindingsString(List<IndexFinding> findings) {
		return findings.stream()
				.map(finding -> "\t" + finding.getMessage() + " at " + format(finding.getLocation()) + "\n")
				.collect(Collectors.joining());
	}

	private static String format(ElementLocation location) {
		if (location instanceof TextRegionLocation region) {
			// Raw lines are printed, e.g. "src/test.c:3-3".
			return region.getUniformPath() + ":" + region.getRawStartLine() + "-" + region.getRawEndLine();
		}
		// Other location kinds print the path only, with no line range.
		return location.getUniformPath();
	}

	/** Returns whether the texts have the same lines in any order. */
	public static boolean linesAreEqualAnyOrder(String first, String second) {
		// Duplicate lines count: two equal lines on one side need two on the other.
		return Arrays.equals(sorted(first), sorted(second));
	}

	private static String[] sorted(String text) {
		// Stripping first drops a trailing line break, so formatted findings ending in "\n" still
		// match text without one.
		String[] lines = StringUtils.splitLines(text.strip());
		Arrays.sort(lines);
		return lines;
	}
}
