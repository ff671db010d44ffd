/*
 * Runs golangci-lint on changed Go files one at a time and turns its output into index findings.
 * executeLint first checks the linter installation and cleans its cache. It then builds one JSON
 * configuration from the per-code-scope check parameters and shares it across parallel batches.
 * Each batch goes to lintSingleFile, which copies the file into a fresh temporary directory with a
 * go.mod and the configuration, runs the linter there and returns its output. The outputs, each
 * followed by a newline, are later read by parseReport with GoLangCILintReportReader.
 */
package com.melnevo.index.findings.golangcilint;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.filesystem.TemporaryDirectory;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;

/**
 * An external linter synchronizer for GoLangCILint.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class GoLangCILintSynchronizer extends LintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * File name used both for the bundled default configuration resource and for the generated
	 * configuration written beside each linted file.
	 */
	private static final String BASE_CONFIGURATION_FILE = ".golangci.json";

	/**
	 * Module name written into each generated go.mod, and the name passed when requesting each
	 * temporary directory.
	 */
	private static final String LINTER_TEMPORARY_FOLDER = "golangci-lint-executor";
	private static final String GO_MODULES_FILE = "go.mod";

	/**
	 * Message that reportLintingErrorsAndWarnings suppresses: a level=error line containing it is
	 * not logged.
	 */
	private static final String MISSING_GO_FILE_ERROR = "Running error: context loading failed: no go files to analyze: running `go mod tidy` may solve the problem";
	private static final String GO_VERISON_IN_MODULES_FILE = "1.23.1";

	public static final String FINDING_PARTITION = "golangci-lint-internal";

	public static final String CHECKS_PARAMETER = "checks";
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";
	public static final String CHECK_OPTION_TYPES_PARAMETER = "check-option-types";
	public static final String CHECK_OPTIONS_VALUES_PARAMETER = "check-option-values";

	/**
	 * Required parameter with the check names to enable. The three optional lists below carry
	 * options, their types and their values. All four are resolved per code scope and default to
	 * empty lists.
	 */
	@StepParameter("checks")
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> selectedOptions = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTION_TYPES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionTypes = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = CHECK_OPTIONS_VALUES_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> checkOptionValues = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	/** Constructor */
	public GoLangCILintSynchronizer() {
		// Restricts linting to files with the extensions the Go language declares.
		super(FINDING_PARTITION, Arrays.asList(ELanguage.GO.getFileExtensions()));
	}

	/** Returns the default content of the base configuration file. */
	public static String getContentOfBaseConfigurationFile() {
		Resource resource = Resource.of(GoLangCILintSynchronizer.class, BASE_CONFIGURATION_FILE);
		return resource.getContent();
	}

	/**
	 * Writes the file content of the {@code tokenElement} to a temporary folder and
	 * creates a Go modules file there if none exists yet.
	 */
	private static void createTemporaryFiles(TokenElementInfo tokenElement, CanonicalFile tempDirectory)
			throws IOException {
		// The file keeps its uniform path below the temporary directory, so a file at a/b/c.go is
		// written to a/b/c.go inside it.
		CanonicalFile file = new CanonicalFile(tempDirectory, tokenElement.getUniformPath());
		String content = getContent(tokenElement);

		FileSystemUtils.writeFileUTF8(file.toPath(), content);

		// go.mod is written only when absent, so an existing one is kept. Its content declares
		// module golangci-lint-executor and go 1.23.1 from the constants above.
		CanonicalFile goModFile = new CanonicalFile(tempDirectory, GO_MODULES_FILE);
		if (!goModFile.exists()) {
			FileSystemUtils.writeFileUTF8(goModFile.toPath(),
					"module %s\ngo %s".formatted(LINTER_TEMPORARY_FOLDER, GO_VERISON_IN_MODULES_FILE));
		}
	}

	/**
	 * Replaces all {@code internal} occurrences in the {@code tokenElements} to
	 * {@code melnevo}.
	 */
	private static String getContent(TokenElementInfo tokenElement) {
		// Text without either pattern comes back unchanged. A bare internal with no adjacent slash
		// is never rewritten, while pkg/internalx still matches /internal and becomes
		// pkg/melnevox.
		if (!tokenElement.getText().contains("internal/") && !tokenElement.getText().contains("/internal")) {
			return tokenElement.getText();
		}

		// The "/internal" replacement runs first, so "a/internal/b" becomes "a/melnevo/b" and
		// the second replace finds nothing left to change.
		String text = tokenElement.getText().replace("/internal", "/melnevo");
		return text.replace("internal/", "melnevo/");
	}

	/** Returns the custom configuration file for running GoLangCILint. */
	private String generateGoLangCILintConfigFile(CodeScopeName codeScopeName) throws JsonSerializationException {
		// Each list is resolved for the given code scope before GoLangCILintUtils combines them
		// into a configuration object, which is then serialized to JSON.
		GoLangCILintConfigurationFile configuration = GoLangCILintUtils.generateConfiguration(
				selectedChecks.getValue(codeScopeName), selectedOptions.getValue(codeScopeName),
				checkOptionTypes.getValue(codeScopeName), checkOptionValues.getValue(codeScopeName));
		return JsonUtils.serializeToJSON(configuration);
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements, CodeScopeName codeScopeName)
			throws ConQATException {
		try {
			// If either call throws GoLangCILintException, no file is linted and an empty result
			// is returned instead of an exception.
			GoLangCILintRunner.verifyLinterInstallation();

			GoLangCILintRunner.ExecutionResult cleanCacheResult = GoLangCILintRunner.cleanCache();
			// A failed cache clean is only logged at info level and does not stop linting.
			if (!cleanCacheResult.succeeded()) {
				LOGGER.info("GolangCI-Lint cache cleaning status: {}", cleanCacheResult.errorsAndWarnings());
			}
		} catch (GoLangCILintException e) {
			LOGGER.error("Could not run GoLangCILint over changed files.", e);
			return Optional.empty();
		}

		// StringBuffer is synchronized, so appends from batches running in parallel do not
		// interleave within one result.
		StringBuffer output = new StringBuffer();

		// The configuration is serialized once and reused by every batch. A serialization failure
		// is not caught here and leaves the method.
		String configFileContent = generateGoLangCILintConfigFile(codeScopeName);
		try {
			// lintSingleFile reads only one element of each batch, so every file is linted only
			// when each batch holds a single file; the last argument here is 1.
			executeInParallelBatches(tokenElements, batch -> {
				String result = lintSingleFile(batch, configFileContent);
				output.append(result + "\n");
			}, 1);
		} catch (ExecutionException e) {
			// After an ExecutionException the output gathered so far is still returned rather than
			// an empty result.
			LOGGER.error("Could not perform parallel execution of GoLangCILintSynchronizer", e);
		}

		return Optional.of(output.toString());
	}

	/** Runs GoLangCILint against the given file. */
	private static String lintSingleFile(List<TokenElementInfo> inputKeyBatch, String configFileContent) {
		// Picks one element of the batch; the assertion fails if the batch yields none.
		TokenElementInfo tokenElement = CollectionUtils.getAny(inputKeyBatch);
		CCSMAssert.isNotNull(tokenElement);

		// Each call gets its own temporary directory, so parallel runs do not share files. The
		// directory is closed only after the output has been taken.
		try (TemporaryDirectory tmpDir = getTempDirectory(LINTER_TEMPORARY_FOLDER)) {
			CanonicalFile tempSrcDirectory = new CanonicalFile(tmpDir.getPath().toFile());
			createTemporaryFiles(tokenElement, tempSrcDirectory);

			CanonicalFile configFile = new CanonicalFile(tempSrcDirectory, BASE_CONFIGURATION_FILE);
			FileSystemUtils.writeFileUTF8(configFile.toPath(), configFileContent);

			GoLangCILintRunner.ExecutionResult lintingResult = GoLangCILintRunner.runLinterOnFiles(tempSrcDirectory);
			// A failed run only logs its messages; its output is still returned and parsed.
			if (!lintingResult.succeeded()) {
				reportLintingErrorsAndWarnings(lintingResult.errorsAndWarnings());
			}

			return lintingResult.output();
		} catch (IOException e) {
			LOGGER.error("Could not run GoLangCILint over changed files.", e);
		}

		// Reached only after an IOException, so a file that could not be prepared or linted adds
		// just an empty line to the combined report.
		return "";
	}

	/**
	 * Lines starting with level=warning are logged as warnings and those starting with level=error
	 * as errors, except the missing-Go-files message. All other lines are dropped.
	 */
	private static void reportLintingErrorsAndWarnings(String lines) {
		for (String line : StringUtils.splitLines(lines)) {
			if (line.startsWith("level=warning")) {
				LOGGER.warn(line);
			} else if (line.startsWith("level=error") && !line.contains(MISSING_GO_FILE_ERROR)) {
				LOGGER.error(line);
			}
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws ConQATException {
		// A new logging preloaded lookup is built from pathLookupIndex for every report parsed.
		GoLangCILintReportReader reportReader = new GoLangCILintReportReader(pathLookupIndex.createLoggingPreloadedLookup());
		return reportReader.parseReport(reportContent);
	}

}
