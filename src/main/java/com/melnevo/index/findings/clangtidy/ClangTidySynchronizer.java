/*
 * Runs as an analysis step on a commit. It takes the added or changed files of the commit and
 * keeps the C and C++ ones. It checks the installed clang-tidy version, then builds the input with
 * the check selectors, the global include arguments and the line details. It runs ClangTidyRunner
 * in a temporary directory and passes the findings, the analysed paths and the deleted keys to
 * storeFindings. Only the default code scope is used throughout.
 */
package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.filesystem.CanonicalFile;
import org.conqat.lib.commons.filesystem.TemporaryDirectory;
import org.conqat.lib.commons.resources.Resource;

/**
 * Runs clang-tidy with the selected checks (parameter {@code checks}; on C files only those matching
 * {@code enabled-checks-for-c-regex}) and their options ({@code check-options}, one {@code <check>.<option>=<value>}
 * a line) on the changed C and C++ files of a commit and stores its findings in the partition {@code clang-tidy}. It
 * runs only if the installed clang-tidy has the expected version ({@code version.txt}).
 */
@AnalysisStep
public class ClangTidySynchronizer extends CrossFileFindingsAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The partition of the findings. */
	private static final String FINDING_PARTITION = "clang-tidy";

	/** The checks to run. */
	@StepParameter("checks")
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(List.of());

	/** The options of the checks. */
	@StepParameter(value = "check-options", optional = true)
	private final CodeScopeAware<List<String>> checkOptions = CodeScopeAware.defaultCodeScopeWithValue(List.of());

	/** The checks that run on C files. */
	@StepParameter("enabled-checks-for-c-regex")
	private String enabledChecksForCRegex;

	/**
	 * Unlike the other indexes, this one is global and writable; it is only handed to
	 * SystemIncludeFileLookup.create.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The files that the checks stored or deleted at the commit. */
	@DeltaSource(value = BasicTokenElementIndex.class, indexName = BasicTokenElementIndex.NAME)
	private KeyDelta basicContentDelta;

	@Override
	public void execute() throws StorageException {
		// The temporary directory is closed when the block ends, also on an exception. The version
		// check sits inside the try, so a wrong or missing clang-tidy is logged and no findings
		// are stored, rather than the step failing.
		try (TemporaryDirectory directory = getTempDirectory("MelnevoClangTidy")) {
			verifyClangTidyVersion();
			// The list is copied into an ArrayList because removeIf below needs a mutable list.
			List<TokenElementInfo> elements = new ArrayList<>(contentIndex
					.getTokenElements(new ArrayList<>(basicContentDelta.getAddedOrChangedKeysAsStrings())));
			// Null entries are dropped as well as files in other languages, so later steps only
			// see C and C++ elements.
			elements.removeIf(element -> element == null || !Set.of(ELanguage.C, ELanguage.CPP)
					.contains(element.getLanguage()));
			CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex,
					new FileIncludeLookup(pathLookupIndex, SystemIncludeFileLookup.create(metaIndex,
							systemIncludeFileCacheIndex)), getLockProvider());
			ClangTidyAnalysisInput input = new ClangTidyAnalysisInput(elements,
					new CanonicalFile(directory.getPath().toFile()),
					buildCheckSelectorsForCodeScopes(selectedChecks,
							CodeScopeAware.defaultCodeScopeWithValue(enabledChecksForCRegex),
							Set.of(CodeScopeAware.DEFAULT_CODE_SCOPE)),
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex,
							Set.of(CodeScopeAware.DEFAULT_CODE_SCOPE)),
					CppToolAnalysisTokenElementDetails.loadDetailsForBasicTokenElements(
							new ArrayList<>(elements), contentIndex));
			// failOnError is false, so a clang-tidy run with a non-zero exit code is only logged
			// by the runner, and its output is still parsed for findings.
			storeFindings(new ClangTidyRunner(checkOptions.map(lines -> parseCheckOptions(lines).toMap()))
					.prepareAndRunClangTidy(input, false, includeHandler, false),
					CodeScopeAware.defaultCodeScopeWithValue(
							CollectionUtils.mapToSet(elements, BasicTokenElementInfo::getUniformPath)),
					basicContentDelta.getDeletedKeysAsStrings(), FINDING_PARTITION);
		} catch (IOException | ConQATException e) {
			// An IOException or ConQATException is logged and not rethrown, so the step ends
			// without storing findings.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/** Returns the check options of lines {@code <check>.<option>=<value>}. */
	public static PairList<String, String> parseCheckOptions(List<String> lines) {
		PairList<String, String> options = new PairList<>();
		for (String line : lines) {
			// Only the first '=' splits the line, so the value may contain '='. For example,
			// "a.b=c=d" gives ("a.b", "c=d").
			int separator = line.indexOf('=');
			// Lines without '=' or starting with '=' are skipped. Key and value are stripped, so
			// "x.Max = 3" gives ("x.Max", "3"). Duplicate keys are all kept.
			if (separator > 0) {
				options.add(line.substring(0, separator).strip(), line.substring(separator + 1).strip());
			}
		}
		return options;
	}

	/**
	 * Returns the {@code --checks} selectors of C++ (the selected checks) and C (those matching the regular
	 * expression) files of the code scopes.
	 */
	public static CodeScopeAware<Map<ELanguage, String>> buildCheckSelectorsForCodeScopes(
			CodeScopeAware<List<String>> selectedChecks, CodeScopeAware<String> enabledChecksForCRegex,
			Set<CodeScopeName> codeScopeNames) {
		// The regular expression is read from the default scope only and applied to every scope.
		// matches() needs the whole check id to match.
		Pattern cChecks = Pattern.compile(enabledChecksForCRegex.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
		// For example, with the regex "bugprone-.*" and the checks [bugprone-a, modernize-b], C++
		// gets "-*,bugprone-a,modernize-b" and C gets "-*,bugprone-a".
		return selectedChecks.map(checks -> Map.of(ELanguage.CPP, toSelector(checks), ELanguage.C,
				toSelector(CollectionUtils.filter(checks, check -> cChecks.matcher(check).matches()))));
	}

	private static String toSelector(List<String> checks) {
		// The leading "-*" turns off clang-tidy's default checks, so only the listed checks run.
		// An empty list yields just "-*".
		List<String> selector = new ArrayList<>(List.of("-*"));
		selector.addAll(checks);
		return String.join(",", selector);
	}

	/** Returns the version text that {@code clang-tidy --version} must contain. */
	public static String loadExpectedClangTidyVersion() {
		// strip drops surrounding whitespace such as a trailing newline in the resource, which
		// would otherwise break the contains check.
		return Resource.of(ClangTidySynchronizer.class, "version.txt").getContent().strip();
	}

	/** Checks that the configured clang-tidy has the expected version. */
	public static void verifyClangTidyVersion() throws ConQATException {
		String expected = loadExpectedClangTidyVersion();
		String actual;
		try {
			// Merging the error stream means version text printed on either stream is read. All
			// output is read before waitFor, so the process cannot block on a full pipe. The exit
			// code is not checked.
			Process process = new ProcessBuilder(ClangTidyRunner.loadConfiguredClangTidyExe(), "--version")
					.redirectErrorStream(true).start();
			actual = new String(process.getInputStream().readAllBytes());
			process.waitFor();
		} catch (IOException e) {
			throw new ConQATException("clang-tidy cannot be run: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before throwing, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ConQATException("Interrupted while clang-tidy ran", e);
		}
		// The expected text only has to occur somewhere in the output, not match it exactly.
		if (!actual.contains(expected)) {
			throw new ConQATException("Wrong clang-tidy version: " + actual.strip() + " Expected: " + expected);
		}
	}
}
