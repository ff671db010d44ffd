package com.melnevo.index.findings.golangcilint;

import com.melnevo.index.findings.ExternalToolProcessUtils;
import com.melnevo.index.findings.ExternalToolProcessUtils.ToolRun;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.commons.filesystem.CanonicalFile;

/**
 * Runs the golangci-lint executable that the system property {@value #EXECUTABLE_PROPERTY} names (by default
 * {@code golangci-lint} on the path).
 */
public final class GoLangCILintRunner {

	/** The system property with the path of the golangci-lint executable. */
	public static final String EXECUTABLE_PROPERTY = "com.melnevo.golangci-lint-exe";

	private GoLangCILintRunner() {
	}

	/** Checks that golangci-lint can be run. */
	public static void verifyLinterInstallation() throws GoLangCILintException {
		ExecutionResult result;
		try {
			// --version needs no module directory.
			result = run(null, "--version");
		} catch (IOException e) {
			throw new GoLangCILintException("golangci-lint cannot be run", e);
		}
		// A nonzero exit of --version counts as an unusable installation and is reported with the
		// error output.
		if (!result.succeeded()) {
			throw new GoLangCILintException("golangci-lint --version failed: " + result.errorsAndWarnings(), null);
		}
	}

	/** Cleans the linter's cache. */
	public static ExecutionResult cleanCache() throws GoLangCILintException {
		try {
			return run(null, "cache", "clean");
		} catch (IOException e) {
			throw new GoLangCILintException("golangci-lint cannot be run", e);
		}
	}

	/**
	 * Lints the Go module in the directory with the configuration file there; the output lists the issues as JSON
	 * (a found issue does not fail the run).
	 */
	public static ExecutionResult runLinterOnFiles(CanonicalFile directory) throws IOException {
		// With the issues exit code set to 0, a nonzero exit means the tool itself failed. "./..."
		// covers every package below the directory.
		return run(directory, "run", "--out-format", "json", "--issues-exit-code", "0", "./...");
	}

	private static ExecutionResult run(File directory, String... arguments) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty(EXECUTABLE_PROPERTY, "golangci-lint"));
		command.addAll(List.of(arguments));
		ToolRun run = ExternalToolProcessUtils.run("golangci-lint", command, directory);
		// Only the exit code decides success; the error output may hold log lines even on success.
		return new ExecutionResult(run.exitCode() == 0, run.output(), run.errors());
	}

	/**
	 * The result of a run of golangci-lint.
	 *
	 * @param succeeded whether it exited with 0
	 * @param output its standard output
	 * @param errorsAndWarnings its error output (log lines)
	 */
	public record ExecutionResult(boolean succeeded, String output, String errorsAndWarnings) {
	}
}
