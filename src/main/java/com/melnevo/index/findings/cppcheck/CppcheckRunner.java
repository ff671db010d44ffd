package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.ExternalToolProcessUtils;
import com.melnevo.index.findings.ExternalToolProcessUtils.ToolRun;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Runs the cppcheck executable that the system property {@value #EXECUTABLE_PROPERTY} names (by default
 * {@code cppcheck} on the path) on copies of C/C++ files and the project files they include, and reads the issues it
 * reports (one a line in the template {@value #TEMPLATE}) into findings of the enabled checks.
 */
public final class CppcheckRunner {

	/** The system property with the path of the cppcheck executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.cppcheck-exe";

	/** The template of the reported issues: file, line, column, check id and message, separated by tabs. */
	private static final String TEMPLATE = "{file}\\t{line}\\t{column}\\t{id}\\t{message}";

	/** The folder below the working directory that holds the copies of the files. */
	private static final String SOURCE_FOLDER = "src/";

	private CppcheckRunner() {
	}

	/**
	 * Copies the files and the project files they include into the directory, runs cppcheck on the files there and
	 * returns the findings of the enabled checks by uniform path; checks on C files must also match the regular
	 * expression. With {@code writeCommandFile}, the command is also written to {@code CppcheckCommand.txt}.
	 */
	public static ListMap<String, IndexFinding> prepareAndRunCppcheck(List<BasicTokenElementInfo> elements,
			File directory, Map<String, CheckMapping> enabledCheckMappings, String enabledChecksForCRegex,
			CodeScopeAware<List<String>> globalCompilerArguments, boolean writeCommandFile,
			CppIncludeHandler includeHandler, boolean premium, CppToolAnalysisTokenElementDetails details)
			throws IOException, ConQATException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// With no files or no enabled checks, cppcheck is never started and nothing is written to
		// the directory; the result is then an empty map.
		if (elements.isEmpty() || enabledCheckMappings.isEmpty()) {
			return findings;
		}
		// The tab separator in the template must match the split below. -q keeps progress messages
		// out of the output, which is parsed line by line.
		List<String> command = new ArrayList<>(List.of(System.getProperty(EXECUTABLE_PROPERTY, "cppcheck"), "-q",
				"--enable=warning,style,performance,portability", "--template=" + TEMPLATE));
		command.addAll(globalCompilerArguments.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
		for (BasicTokenElementInfo element : elements) {
			write(directory, element);
			// Included files are only written so that cppcheck can resolve them; they are not on
			// the command, and issues reported in them are dropped below.
			for (BasicTokenElementInfo included : includeHandler.getIncludedFiles(element)) {
				write(directory, included);
			}
			// The path is relative, so it only resolves because run uses the directory as its
			// working directory.
			command.add(SOURCE_FOLDER + element.getUniformPath());
		}
		if (writeCommandFile) {
			FileSystemUtils.writeFileUTF8(new File(directory, "CppcheckCommand.txt").toPath(),
					String.join(" ", command));
		}
		Pair<Integer, String> result = run(command, directory);
		// A nonzero exit aborts the whole analysis with the combined output; no partial findings
		// are returned.
		if (result.getFirst() != 0) {
			throw new ConQATException("cppcheck failed with exit code " + result.getFirst() + ": " + result.getSecond());
		}
		Pattern cChecks = Pattern.compile(StringUtils.isEmpty(enabledChecksForCRegex) ? ".*" : enabledChecksForCRegex);
		Set<String> analyzedPaths = Set.copyOf(elements.stream().map(BasicTokenElementInfo::getUniformPath).toList());
		for (String line : StringUtils.splitLines(result.getSecond())) {
			if (line.isBlank()) {
				continue;
			}
			// The limit of 5 keeps tabs inside the message in the last part, e.g.
			// "src/a.c\t12\t3\tid\tx\ty" gives the message "x\ty".
			String[] parts = line.split("\t", 5);
			// Only the line is checked as a number; the column is never used.
			if (parts.length != 5 || !parts[1].matches("\\d+")) {
				throw new ConQATException("Unexpected cppcheck output: " + line);
			}
			// Backslashes become '/' before the folder is stripped, e.g. "src\lib\a.c" gives
			// "lib/a.c", the uniform path.
			String path = StringUtils.stripPrefix(parts[0].replace('\\', '/'), SOURCE_FOLDER);
			CheckMapping mapping = enabledCheckMappings.get(parts[3]);
			// Skipped: ids without an enabled mapping, paths that were not analysed, and ".c"
			// files whose id does not match the C regex. An empty regex lets every id through.
			if (mapping == null || !analyzedPaths.contains(path)
					|| (path.endsWith(".c") && !cChecks.matcher(parts[3]).matches())) {
				continue;
			}
			int lineNumber = Integer.parseInt(parts[1]);
			// The finding is an empty region at the start of the line; a negative offset is
			// clamped to 0.
			int offset = Math.max(0, details.getLineStartOffset(path, lineNumber));
			findings.add(path, new IndexFinding(mapping.checkId, mapping.group, parts[4],
					new TextRegionLocation(path, offset, offset, lineNumber, lineNumber),
					mapping.getDefaultAssessment()));
		}
		return findings;
	}

	/** Returns the exit code and output of {@code cppcheck --version}; the output is {@code null} if it cannot run. */
	public static Pair<Integer, String> determineCppcheckVersion() {
		try {
			Pair<Integer, String> result = run(
					List.of(System.getProperty(EXECUTABLE_PROPERTY, "cppcheck"), "--version"), null);
			// strip drops the trailing line break of the version output.
			return new Pair<>(result.getFirst(), result.getSecond().strip());
		} catch (IOException e) {
			// -1 with a null output marks an executable that could not be started.
			return new Pair<>(-1, null);
		}
	}

	private static void write(File directory, BasicTokenElementInfo element) throws IOException {
		// The copy keeps the uniform path below "src/", so the reported paths map back to it.
		FileSystemUtils.writeFileUTF8(new File(directory, SOURCE_FOLDER + element.getUniformPath()).toPath(),
				element.getText());
	}

	/** Runs the command and returns its exit code and its standard and error output together. */
	private static Pair<Integer, String> run(List<String> command, File directory) throws IOException {
		ToolRun run = ExternalToolProcessUtils.run("cppcheck", command, directory);
		// The error output follows the standard output. A non-blank error line that does not fit
		// the template therefore fails the parsing.
		return new Pair<>(run.exitCode(), run.output() + run.errors());
	}
}
