package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppToolAnalysisTokenElementDetails;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CodeScopeName;
import org.conqat.engine.index.shared.IndexFinding;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.filesystem.FileSystemUtils;
import org.conqat.lib.commons.filesystem.TemporaryDirectory;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Synchronizer for all cppcheck analyses that are generated once for the entire project.
 * <p>
 * The findings are stored into a separate partition of the findings index, independent of the partition the other
 * steps use.
 */
@AnalysisStep
public class CppcheckSynchronizer extends CrossFileFindingsAnalysisBase {

	/** Stable ID for the "checks" parameter */
	public static final String CHECKS_PARAMETER = "checks";

	/** Stable ID for the "enabled-checks-for-c-regex" parameter */
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/** The partition in findings index used for all finding from cppcheck analyses */
	private static final String FINDING_PARTITION = "cppcheck";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Supported languages for this synchronizer */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = LanguageGroups.C_AND_CPP;

	/** Supported extensions to analyze. */
	private static final Set<String> SUPPORTED_FILE_NAME_EXTENSIONS =
			Set.of("cpp", "cxx", "cc", "c++", "tpp", "txx", "ipp", "ixx", "c", "cl");

	/** The checks to be enabled */
	@StepParameter(CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	/** Regex for all checks that should be checked for C files */
	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private String enabledChecksForCRegex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** Changes to the {@link BasicTokenElementIndex} */
	@DeltaSource(value = BasicTokenElementIndex.class, indexName = "basic-token-elements")
	protected KeyDelta basicContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	ReparseRequiredIndex reparseRequiredIndex;

	@Override
	public void execute() throws StorageException {
		// Use TemporaryDirectory to make sure the temp path is cleaned up in any case
		try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoCppcheck")) {
			// Premium mode is read from the project configuration before the version check,
			// because the premium flag decides which bundled version file the installed binary is
			// compared against.
			boolean cppcheckPremiumEnabled = isCppcheckPremiumEnabled();
			// Throws ConQATException when cppcheck is missing or has the wrong version; the catch
			// below only logs it, so no findings are stored for this run.
			verifyCppcheckVersion(cppcheckPremiumEnabled);

			// 1. Determine source files that need to be analyzed
			List<BasicTokenElementInfo> elementsToAnalyze = determinePathsToAnalyze();

			// 2. Determine system include paths for all relevant CodeScopes
			Set<CodeScopeName> relevantCodeScopeNames =
					CollectionUtils.mapToSet(elementsToAnalyze, CodeScopeDetail::getCodeScopeNameFromTokenElement);
			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope =
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex, relevantCodeScopeNames);

			// 3. Setup objects to resolve includes correctly
			SystemIncludeFileLookup systemIncludeFileLookup =
					SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
			FileIncludeLookup fileIncludeLookup =
					new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);
			CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex,
					fileIncludeLookup, getLockProvider());

			// 4. Setup cppcheck and run
			Map<String, CheckMapping> enabledCheckMappings =
					loadCheckMappingsForEnabledChecks(selectedChecks, isCppcheckPremiumEnabled());
			CppToolAnalysisTokenElementDetails tokenElementDetails =
					CppToolAnalysisTokenElementDetails.loadDetailsForBasicTokenElements(elementsToAnalyze,
							contentIndex);
			// The false argument and the include handler are passed through unchanged; findings
			// come back keyed by analysis path, and a path may map to several findings.
			ListMap<String, IndexFinding> findingsByAnalysisPath =
					CppcheckRunner.prepareAndRunCppcheck(elementsToAnalyze, tmpDir.getPath().toFile(),
							enabledCheckMappings, enabledChecksForCRegex, globalCompilerArgumentsPerCodeScope,
							false, includeHandler, cppcheckPremiumEnabled, tokenElementDetails);

			// 5. Store findings in index
			CodeScopeAware<Set<String>> analyzedPathsByCodeScope = CodeScopeUtils.groupElementsByCodeScope(elementsToAnalyze)
					.map(elements -> CollectionUtils.mapToSet(elements, BasicTokenElementInfo::getUniformPath));
			// Deleted keys from the delta are passed so that findings for removed files can be
			// dropped from the cppcheck partition, even though those files are never analyzed.
			storeFindings(findingsByAnalysisPath.toMapOfLists(), analyzedPathsByCodeScope,
					basicContentDelta.getDeletedKeysAsStrings(), FINDING_PARTITION);

		} catch (IOException | ConQATException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Selected check IDs missing from the mapping file are skipped without an error, so an empty
	 * or unknown selection yields an empty map. A duplicate ID just overwrites the same entry.
	 */
	public static Map<String, CheckMapping> loadCheckMappingsForEnabledChecks(List<String> selectedCheckIds,
																			  boolean cppcheckPremiumEnabled) throws StorageException {
		Resource mappingsFile;
		if (cppcheckPremiumEnabled) {
			// Premium and open-source cppcheck use separate mapping files, which must match the
			// version that verifyCppcheckVersion accepts.
			mappingsFile = Resource.of(CppcheckSynchronizer.class, "24_11_0/check-mappings.tsv");
		} else {
			mappingsFile = Resource.of(CppcheckSynchronizer.class, "2_17_1/check-mappings.tsv");
		}
		Map<String, CheckMapping> allMappings =
				CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile);
		Map<String, CheckMapping> enabledCheckMappings = new HashMap<>();
		for (String selectedCheckId : selectedCheckIds) {
			CheckMapping checkMapping = allMappings.get(selectedCheckId);
			if (checkMapping == null) {
				continue;
			}
			enabledCheckMappings.put(selectedCheckId, checkMapping);
		}
		return enabledCheckMappings;
	}

	/**
	 * Returns the list of basic token elements of supported C/C++ source files that should be analyzed (all elements
	 * from added or changed paths and paths that are marked as need to be reparsed).
	 */
	private List<BasicTokenElementInfo> determinePathsToAnalyze() throws StorageException {
		// The set removes duplicates when a path is both changed and marked for reparsing.
		Set<String> changedKeys = new HashSet<>(basicContentDelta.getAddedOrChangedKeysAsStrings());
		changedKeys.addAll(reparseRequiredIndex.getAdditionalReparsingRequiredPaths(getSchedulingCommit()));
		// Extensions are filtered before the index lookup, so headers are never analyzed directly
		// here. They are only reached through includes.
		changedKeys.removeIf(
				uniformPath -> !SUPPORTED_FILE_NAME_EXTENSIONS.contains(FileSystemUtils.getFileExtension(uniformPath)));

		List<BasicTokenElementInfo> elementsToAnalyze = new ArrayList<>();
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(new ArrayList<>(changedKeys))) {
			// The index may return null for a key that has no basic token element, for example a
			// path that was only marked for reparsing.
			if (element == null) {
				continue;
			}
			// A supported extension is not enough, because the element's own language must also be
			// C or C++.
			if (!SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				continue;
			}
			elementsToAnalyze.add(element);
		}
		return elementsToAnalyze;
	}

	/** Verifies that the on the system installed cppcheck version is the expected one */
	public static void verifyCppcheckVersion(boolean isCppcheckPremium) throws ConQATException {
		String expectedVersion = loadExpectedCppcheckVersion(isCppcheckPremium);
		Pair<Integer, String> actualVersion = CppcheckRunner.determineCppcheckVersion();
		// The check is a substring test, so the output only needs to contain the expected text.
		// Null output, meaning no binary was found, is treated as a mismatch.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new ConQATException("No cppcheck or wrong version. Return Code: " + actualVersion.getFirst() +
					" Output: " + actualVersion.getSecond() + " Expected: " + expectedVersion);
		}
	}

	/** Returns the version string of the currently expected version */
	public static String loadExpectedCppcheckVersion(boolean isCppcheckPremium) {
		String content =
				Resource.of(CppcheckSynchronizer.class,
						isCppcheckPremium ? "24_11_0/version.txt" : "2_17_1/version.txt")
						.getContent();
		StringBuilder expectedVersion = new StringBuilder();

		// Empty lines and lines starting with // are skipped as comments. Each remaining line is
		// trimmed and joined with a newline, so a multi-line expected version must appear verbatim
		// in the cppcheck output.
		for (String line : StringUtils.splitLines(content)) {
			if (!line.isEmpty() && !line.startsWith("//")) {
				if (!expectedVersion.isEmpty()) {
					expectedVersion.append("\n");
				}
				expectedVersion.append(line.trim());
			}
		}
		return expectedVersion.toString();
	}

	/** Returns true if cppcheck premium analyzer is configured for the embedded profile of the default code scope. */
	private boolean isCppcheckPremiumEnabled() throws StorageException {
		ProjectConfiguration config = metaIndex.getValue(ProjectConfiguration.class);
		// Only the default code scope's embedded profile is consulted, so premium is enabled for
		// all scopes or none.
		AnalysisProfile analysisProfile = config.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
		if (analysisProfile == null) {
			// No profile -> No premium analyzer
			return false;
		}
		return analysisProfile.getTools().contains(EAnalysisTool.CPPCHECK_PREMIUM);
	}

}
