package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.ExternalToolProcessUtils;
import com.melnevo.index.findings.ExternalToolProcessUtils.ToolRun;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Runs the clang-tidy executable that the system property {@value #EXECUTABLE_PROPERTY} names (by default
 * {@code clang-tidy} on the path) with the check options of the code scope. Its execution setup is a directory
 * holding copies of the files and the project files they include below {@code src/} and the command (run in the
 * directory) in {@code check/ClangTidyCommand.txt}; C files and C++ files are analysed with the check selector of
 * their language. A finding's group and assessment come from the check mapping of its check
 * ({@code check-mappings.tsv} of the synchronizer; the check id and yellow for a check without mapping).
 */
public class ClangTidyRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The system property with the path of the clang-tidy executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.clang-tidy-exe";

	/** A warning of clang-tidy: file, line, column, message and the checks that found it. */
	private static final Pattern WARNING = Pattern
			.compile("^(.+?):(\\d+):(\\d+): (?:warning|error): (.*) \\[([\\w.,-]+)]$");

	/** The check mappings of the checks. */
	private static final Map<String, CheckMapping> CHECK_MAPPINGS = CheckMappingAndCheckOptionTSVUtils
			.readCheckMappingsFromTsv(Resource.of(ClangTidySynchronizer.class, "check-mappings.tsv"));

	/** The folder of the copies of the files. */
	private static final String SOURCE_FOLDER = "src";

	/** The check options of each code scope. */
	private final CodeScopeAware<Map<String, String>> checkOptions;

	/** Constructor. */
	public ClangTidyRunner(CodeScopeAware<Map<String, String>> checkOptions) {
		this.checkOptions = checkOptions;
	}

	/** Returns the configured clang-tidy executable. */
	public static String loadConfiguredClangTidyExe() {
		// The property is read on every call. Without it, "clang-tidy" is resolved on the path.
		return System.getProperty(EXECUTABLE_PROPERTY, "clang-tidy");
	}

	/**
	 * Writes the execution setup of the input into its target directory and, unless {@code setupOnly}, runs it and
	 * returns the findings by uniform path. A run that fails is logged, or with {@code failOnError} thrown.
	 */
	public Map<String, List<IndexFinding>> prepareAndRunClangTidy(ClangTidyAnalysisInput input, boolean setupOnly,
			CppIncludeHandler includeHandler, boolean failOnError) throws IOException, StorageException {
		File directory = input.targetDirectory();
		Map<ELanguage, List<String>> filesByLanguage = new LinkedHashMap<>();
		for (TokenElementInfo element : input.elements()) {
			// Files and their included project files are copied below src/ under their uniform
			// paths, keeping their relative layout. An include shared by several files is
			// rewritten each time.
			write(directory, element);
			for (BasicTokenElementInfo included : includeHandler.getIncludedFiles(element)) {
				write(directory, included);
			}
			// Only the suffix ".c" means C, and the check is case-sensitive. Every other file,
			// such as ".cpp", ".h" or ".C", is analysed as C++.
			ELanguage language = element.getUniformPath().endsWith(".c") ? ELanguage.C : ELanguage.CPP;
			// There is one command per language, so at most two. The LinkedHashMap runs them in
			// the order in which their languages first appear.
			filesByLanguage.computeIfAbsent(language, key -> new ArrayList<>())
					.add(SOURCE_FOLDER + "/" + element.getUniformPath());
		}
		// Only the default code scope is used for selectors, options and compiler arguments.
		Map<ELanguage, String> selectors = input.checkSelectorByLanguage()
				.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		List<List<String>> commands = new ArrayList<>();
		filesByLanguage.forEach((language, files) -> {
			List<String> command = new ArrayList<>(List.of(loadConfiguredClangTidyExe(),
					"--checks=" + selectors.getOrDefault(language, "-*"), "--config=" + buildConfig()));
			command.addAll(files);
			// Everything after "--" goes to the compiler, and clang-tidy then looks for no
			// compilation database.
			command.add("--");
			command.addAll(input.globalCompilerArguments().getValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
			commands.add(command);
		});
		// The command file is written even with setupOnly. Each argument is quoted and each
		// command takes one line.
		FileSystemUtils.writeFileUTF8(new File(directory, "check/ClangTidyCommand.txt").toPath(),
				commands.stream().map(command -> command.stream().map(argument -> "'" + argument + "'")
						.collect(Collectors.joining(" "))).collect(Collectors.joining("\n")));
		Map<String, List<IndexFinding>> findings = new LinkedHashMap<>();
		// With setupOnly, only the setup is written and no findings are returned.
		if (setupOnly) {
			return findings;
		}
		for (List<String> command : commands) {
			// Commands run in the directory, so the relative paths "src/..." resolve.
			String output = run(command, directory, failOnError);
			for (String line : StringUtils.splitLines(output)) {
				Matcher matcher = WARNING.matcher(line);
				// Lines that are not warnings or errors, such as notes, code excerpts and
				// summaries, are skipped.
				if (!matcher.matches()) {
					continue;
				}
				String path = toUniformPath(directory, matcher.group(1));
				int lineNumber = Integer.parseInt(matcher.group(2));
				// Columns are 1-based. Example: a line starting at offset 120 with column 5 gives
				// offset 124. A negative line start is treated as 0. The finding covers a single
				// position.
				int offset = Math.max(0, input.tokenElementDetails().getLineStartOffset(path, lineNumber))
						+ Integer.parseInt(matcher.group(3)) - 1;
				// A warning found by several checks, as in "[a,b]", is filed under the first one
				// only.
				String checkId = matcher.group(5).split(",")[0];
				CheckMapping mapping = CHECK_MAPPINGS.get(checkId);
				// A check without a mapping uses its id as group and yellow as assessment.
				findings.computeIfAbsent(path, key -> new ArrayList<>()).add(new IndexFinding(checkId,
						mapping == null ? checkId : mapping.group, matcher.group(4),
						new TextRegionLocation(path, offset, offset, lineNumber, lineNumber),
						mapping == null ? ETrafficLightColor.YELLOW : mapping.getDefaultAssessment()));
			}
		}
		return findings;
	}

	/** Returns the configuration with the check options of the default code scope, in clang-tidy's YAML form. */
	private String buildConfig() {
		Map<String, String> options = checkOptions.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// A code scope without options yields "{CheckOptions: []}".
		if (options == null) {
			options = Map.of();
		}
		// Example: option "misc-x.Max" = "3" gives "{CheckOptions: [{key: 'misc-x.Max', value:
		// '3'}]}".
		return options.entrySet().stream().map(option -> "{key: '" + option.getKey() + "', value: '"
				+ option.getValue() + "'}").collect(Collectors.joining(", ", "{CheckOptions: [", "]}"));
	}

	/** Returns the uniform path of a file that clang-tidy reports (relative to the directory or absolute). */
	private static String toUniformPath(File directory, String reportedPath) {
		// Backslashes become slashes so that paths reported on Windows match the directory prefix.
		String path = reportedPath.replace('\\', '/');
		String prefix = directory.getAbsolutePath().replace('\\', '/') + "/";
		// Example: "/tmp/d/src/a/b.cpp" in directory "/tmp/d" becomes "a/b.cpp". A relative
		// "src/a/b.cpp" becomes "a/b.cpp" too.
		return StringUtils.stripPrefix(StringUtils.stripPrefix(path, prefix), SOURCE_FOLDER + "/");
	}

	private static void write(File directory, BasicTokenElementInfo element) throws IOException {
		FileSystemUtils.writeFileUTF8(
				new File(directory, SOURCE_FOLDER + "/" + element.getUniformPath()).toPath(), element.getText());
	}

	/** Runs the command in the directory and returns its output. */
	private static String run(List<String> command, File directory, boolean failOnError) throws IOException {
		ToolRun run = ExternalToolProcessUtils.run("clang-tidy", command, directory);
		// Without failOnError, a non-zero exit is only logged, and the output is still parsed for
		// findings.
		if (run.exitCode() != 0) {
			if (failOnError) {
				throw new IOException("clang-tidy failed: " + run.errors());
			}
			LOGGER.warn("clang-tidy failed: {}", run.errors());
		}
		return run.output();
	}
}
