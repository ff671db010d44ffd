/*
 * Runs a self-check of the server's clang-tidy and reports the outcome as plain text. It first
 * prints the configured executable and the expected version, then verifies the version, then
 * analyzes a fixed three-line sample in a new temporary directory. That analysis uses throwaway
 * in-memory indexes, so no project data is involved. The produced findings are compared, in any
 * order, against a fixed list. Progress, results and any failure message all go into one
 * StringBuilder, which is returned instead of letting exceptions escape.
 */
package com.melnevo.service.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.clangtidy.ClangTidyAnalysisInput;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.distribution.LocalLockProvider;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.mem.InMemoryStore;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;

/**
 * A service that verifies whether Melnevo can call clang-tidy correctly.
 */
@Path("api/verify/clang-tidy-setup")
public class VerifyClangTidySetupService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The sample is built to trigger exactly the two expected findings: 'Main' breaks the
	 * lower-case function rule, and the short loop counter is compared against a long bound.
	 * Changing this text means updating EXPECTED_FINDINGS, whose line numbers refer to lines of
	 * this string.
	 */
	private static final String EXAMPLE_FILE_CONTENT = """
			int Main() {
				long size = 294967296l;
				for (short i = 0; i < size; ++i) {}
			}""";

	/**
	 * Only these checks are enabled, one for each expected finding, so any extra finding means the
	 * setup behaves differently.
	 */
	private static final List<String> SELECTED_CHECKS = Arrays.asList("readability-identifier-naming",
			"bugprone-too-small-loop-variable");

	private static final Map<String, String> CHECK_OPTIONS = Collections.singletonMap(
			"readability-identifier-naming.FunctionCase", "lower_case");

	/**
	 * One tab-indented line per finding, in the shape produced by formatFindingsString; the
	 * comparison ignores line order, so the order here does not matter.
	 */
	private static final String EXPECTED_FINDINGS = "\tinvalid case style for function 'Main' at src/test.c:1-1\n"
			+ "\tloop variable has narrower type 'short' than iteration's upper bound 'long' at src/test.c:3-3";

	/** Verifies the clang-tidy installation on the server. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = """
			Verifies that there is a clang-tidy installed on the server, has the required
			 version, and can be called by Melnevo.""", description = "Verifies the clang-tidy installation on the server.", tags = "Source Code")
	public String verifyClangTidySetup() throws StorageException, IOException {
		StringBuilder resultMessage = new StringBuilder();
		resultMessage.append(
				"This service verifies that there is a clang-tidy installed on the Melnevo host. It checks whether "
						+ "the clang-tidy executable can be called, has the required version, and tries to analyze a small example program.\n\n");

		// Catching Throwable around every step means even an Error from a missing or unrunnable
		// executable ends up in the returned text instead of failing the request.
		try {
			SetupVerificationServiceUtils.printVersionInformation(resultMessage, "clang-tidy-21",
					ClangTidyRunner.loadConfiguredClangTidyExe(),
					ClangTidySynchronizer.loadExpectedClangTidyVersion(),
					"com.melnevo.clang-tidy-exe");

			// If this throws, the catch block reports it, "OK" is never appended and the sample is
			// not analyzed.
			ClangTidySynchronizer.verifyClangTidyVersion();
			resultMessage.append("OK\n");

			resultMessage.append("\n\nSetting up test example in temporary directory.\n");
			analyzeExampleCode(resultMessage);
		} catch (Throwable t) {
			resultMessage.append("Caught an exception (more details in the service log):\n");
			resultMessage.append(t.getMessage());
			resultMessage.append("\n");

			// The response carries only the message; the full stack trace goes to the log.
			LOGGER.error(t);
		}

		return resultMessage.toString();
	}

	/**
	 * Builds an include handler whose indexes contain only the sample file, with no compile
	 * commands and an empty system include list, so resolving includes touches no project or
	 * global state.
	 */
	private static @NonNull CppIncludeHandler buildIncludeHandler(TokenElementInfo mainFile) throws StorageException {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		BasicTokenElementIndex basicContentIndex = new BasicTokenElementIndex(new InMemoryStore());
		CompileCommandIndex compileCommandIndex = new CompileCommandIndex(new InMemoryStore());
		contentIndex.setTokenElement(mainFile);
		basicContentIndex.setTokenElement(mainFile);
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		SystemIncludeFileLookup systemIncludeFileLookup = new SystemIncludeFileLookup(
				new SystemIncludeFileCacheIndex(new InMemoryStore()), Collections.emptyList());
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		return new CppIncludeHandler(basicContentIndex, compileCommandIndex, fileIncludeLookup,
				new LocalLockProvider());
	}

	/**
	 * Writes the inputs used, runs clang-tidy on the sample through the same
	 * ClangTidyAnalysisInput path as real analyses, and appends the findings plus a verdict;
	 * storage or IO failures propagate to the caller's catch block.
	 */
	private static void analyzeExampleCode(StringBuilder resultMessage) throws StorageException, IOException {
		TokenElementInfo mainFile = TokenElementInfo.createWithLocalPreprocessing("src/test.c", ELanguage.CPP,
				EXAMPLE_FILE_CONTENT);

		ClangTidyRunner runner = new ClangTidyRunner(CodeScopeAware.defaultCodeScopeWithValue(CHECK_OPTIONS));

		// The millisecond timestamp gives each call its own directory name; two calls in the same
		// millisecond would share one.
		File tempDir = new File(FileSystemUtils.getTmpDir(), "clang_tidy_setup_verifier_" + System.currentTimeMillis());
		resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
		SetupVerificationServiceUtils.setupCleanTargetDir(tempDir.getAbsolutePath());

		resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");
		resultMessage.append("Using checks\n");
		for (var check : SELECTED_CHECKS) {
			resultMessage.append("\t").append(check).append("\n");
		}
		resultMessage.append("Using check option\n");
		for (var option : CHECK_OPTIONS.entrySet()) {
			resultMessage.append("\t").append(option.getKey()).append(" -> ").append(option.getValue()).append("\n");
		}

		resultMessage.append("Generating execution environment and running clang-tidy.\n");
		// Selectors are built only for the default code scope; ".*" fills the argument that the
		// debug service reads from "enabled-checks-for-c-regex", and it matches any check name.
		var checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(
				CodeScopeAware.defaultCodeScopeWithValue(SELECTED_CHECKS),
				CodeScopeAware.defaultCodeScopeWithValue(".*"), Collections.singleton(CodeScopeAware.DEFAULT_CODE_SCOPE));
		// No global compiler arguments, since the sample has no includes to resolve.
		var globalCompilerArguments = CodeScopeAware.defaultCodeScopeWithValue(Collections.<String>emptyList());
		var tokenElementDetails = CppToolAnalysisTokenElementDetails.extractFromTokenElement(mainFile);
		var analysisInput = new ClangTidyAnalysisInput(
				Collections.singletonList(mainFile),
				new CanonicalFile(tempDir),
				checkSelectorByLanguage,
				globalCompilerArguments,
				tokenElementDetails
		);
		// Results are keyed by uniform path; the second flag is false here, where the debug
		// service passes true.
		Map<String, List<IndexFinding>> analysisResults = runner.prepareAndRunClangTidy(analysisInput, false, buildIncludeHandler(mainFile), false);

		// A missing key is treated as "no findings", which for this sample counts as a failure.
		if (analysisResults.containsKey(mainFile.getUniformPath())) {
			resultMessage.append("generatedFindings:").append("\n");
			String actualFindings = SetupVerificationServiceUtils.formatFindingsString(analysisResults.get(mainFile.getUniformPath()));
			resultMessage.append(actualFindings);
			// For example, the two expected lines in reverse order still pass, but a third line or
			// a changed line range does not.
			if (SetupVerificationServiceUtils.linesAreEqualAnyOrder(actualFindings, EXPECTED_FINDINGS)) {
				resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
			} else {
				resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
				resultMessage.append("The expected findings are:\n").append(EXPECTED_FINDINGS);
			}
		} else {
			resultMessage.append("Clang-Tidy did not generate findings (something is wrong).\n");
		}
	}
}
