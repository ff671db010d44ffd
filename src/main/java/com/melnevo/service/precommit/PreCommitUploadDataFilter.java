/*
 * Decides which files uploaded by an IDE pre-commit run are kept for analysis. First, source
 * library connectors and connector types marked as ignored by pre-commit are dropped. The
 * not-yet-retained paths are then tested against each remaining connector in turn, so a file needs
 * to be included by just one connector. For each path still excluded, one exclusion reason is
 * tracked across connectors and reported to the error callback after the loop. Kept files carry
 * the test-code flag from the connector that included them, and null content marks a deleted file.
 */
package com.melnevo.service.precommit;

import com.google.common.collect.Sets;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.conqat.engine.index.shared.PreCommit3Result;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Filters the data sent by a pre-commit analysis run by the IDE, to remove files which are excluded or unhandled.
 */
public class PreCommitUploadDataFilter {

	/**
	 * Paths starting with this prefix get a fallback: they are kept if their language matches an
	 * accepted one, even when no pattern includes them.
	 */
	public static final String INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX = "snippet-analysis-file";


	private final List<RepositoryConnectorShallowConfig> connectorShallowConfigs;
	private final RepositoryOriginalPathIndex originalPathIndex;

	public PreCommitUploadDataFilter(List<RepositoryConnectorShallowConfig> connectorShallowConfigs,
								RepositoryOriginalPathIndex originalPathIndex) {
		this.connectorShallowConfigs = connectorShallowConfigs;
		this.originalPathIndex = originalPathIndex;
	}

	/**
	 * Given the {@code uploadData} containing all files that have been sent by the client, retains the files that are
	 * included according to the project configuration and reports the others to the {@code errorCallback}.
	 * An internal snippet analysis file that is not included by the project configuration is retained anyway if its
	 * language is one of the {@code acceptedLanguages}.
	 */
	public Map<String, PrecommitFile> filterUploadData(Map<String, @Nullable String> uploadData,
												Set<ELanguage> acceptedLanguages,
												Consumer<PreCommit3Result.PreCommit3ErrorDetail> errorCallback)
			throws StorageException {
		// Connector types are matched by readable name; an unknown name yields an empty Optional
		// and counts as not ignored.
		List<RepositoryConnectorShallowConfig> relevantConnectors = connectorShallowConfigs.stream()
				.filter(config -> !config.sourceLibraryConnector)
				.filter(config -> !ERepositoryConnector.findByReadableName(config.getType())
						.map(ERepositoryConnector::isIgnoredByPreCommit3).orElse(false)).toList();

		if (relevantConnectors.isEmpty()) {
			// Reported once as a file-independent error; no per-file errors are sent, and nothing
			// is retained.
			errorCallback.accept(PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError(
					PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR,
					"The project has no connector which accepts pre-commits.", true));
			return Collections.emptyMap();
		}

		// Shrinks as connectors retain files, so later connectors only test paths that are still
		// excluded.
		Set<String> notYetRetainedUniformPaths = new HashSet<>(uploadData.keySet());
		HashMap<String, PrecommitFile> retainedUploadData = HashMap.newHashMap(uploadData.size());
		// Holds one reason per path that no connector has included so far; an entry is removed as
		// soon as some connector includes that path.
		HashMap<String, EExclusionReason> exclusionReasonForUniformPaths = HashMap.newHashMap(uploadData.size());

		for (RepositoryConnectorShallowConfig connectorShallowConfig : relevantConnectors) {
			filterAgainstConnector(connectorShallowConfig, uploadData, notYetRetainedUniformPaths,
					retainedUploadData, acceptedLanguages, exclusionReasonForUniformPaths);
			// if all included, we don't need to check other connectors
			if (exclusionReasonForUniformPaths.isEmpty()) {
				// After the first connector, every path is either retained or has a reason, so an
				// empty map means all files were kept. An empty upload therefore also stops here.
				break;
			}
		}

		// One error is sent per excluded path, in the map's unspecified iteration order.
		for (var entry : exclusionReasonForUniformPaths.entrySet()) {
			String uniformPath = entry.getKey();
			EExclusionReason reason = entry.getValue();
			errorCallback.accept(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
					PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,
					reason.getMessage(uniformPath), uniformPath, true));
		}

		return retainedUploadData;
	}

	private void filterAgainstConnector(RepositoryConnectorShallowConfig connectorShallowConfig,
										Map<String, @Nullable String> uploadData, Set<String> notYetRetainedUniformPaths,
										HashMap<String, PrecommitFile> retainedUploadData,
										Set<ELanguage> acceptedLanguages,
										HashMap<String, EExclusionReason> exclusionReasonForUniformPaths) throws StorageException {
		// Looks up every uploaded path, not only the remaining ones, in this connector's
		// repository.
		Map<String, String> originalPathMap = originalPathIndex.getRepositoryPaths(
				connectorShallowConfig.getRepositoryIdentifier(), new ArrayList<>(uploadData.keySet()));

		// The set is only read during the loop; retained paths are removed afterwards at the end,
		// because removing them while iterating a HashSet would throw
		// ConcurrentModificationException.
		for (String uniformPath : notYetRetainedUniformPaths) {
			String fileContent = uploadData.get(uniformPath);
			FileInclusionEvaluationResult inclusionEvaluationResult =
					determineWhetherConnectorWouldIncludeFile(uniformPath, fileContent, connectorShallowConfig, originalPathMap, acceptedLanguages);

			if (inclusionEvaluationResult.included) {
				retainedUploadData.put(uniformPath,
						new PrecommitFile(uniformPath, inclusionEvaluationResult.isTestCode, fileContent));
				// Clears a reason left by an earlier connector that excluded this path.
				exclusionReasonForUniformPaths.remove(uniformPath);
			} else {
				EExclusionReason exclusionReason = inclusionEvaluationResult.exclusionReason;
				// Enum compareTo compares ordinals, so the stored reason becomes the
				// lowest-ordinal reason seen. For example, CONTENT_EXCLUDE from one connector and
				// then INCLUDE_EXCLUDE_PATTERN from another leaves INCLUDE_EXCLUDE_PATTERN.
				exclusionReasonForUniformPaths.putIfAbsent(uniformPath, exclusionReason);
				if (exclusionReasonForUniformPaths.get(uniformPath).compareTo(exclusionReason) > 0) {
					exclusionReasonForUniformPaths.put(uniformPath, exclusionReason);
				}
			}
		}
		notYetRetainedUniformPaths.removeAll(retainedUploadData.keySet());
	}

	/**
	 * Path inclusion is checked first, then the snippet fallback, then content exclusion. Snippet
	 * files accepted through the fallback return early and skip the content-exclude check.
	 */
	private static FileInclusionEvaluationResult determineWhetherConnectorWouldIncludeFile(String uniformPath, @Nullable String fileContent,
																						   RepositoryConnectorShallowConfig connectorShallowConfig,
																						   Map<String, String> originalPathMap,
																						   Set<ELanguage> acceptedLanguages) {
		FileInclusionEvaluationResult inclusionEvaluation =
				fileIsIncluded(uniformPath, connectorShallowConfig, originalPathMap);

		if (!inclusionEvaluation.included) {
			// The fallback needs at least one language derived from the path to be among the
			// accepted ones. The test-code flag is then taken from the full uniform path.
			if (uniformPath.startsWith(INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX) &&
					!Sets.intersection(acceptedLanguages, ELanguage.getAllLanguagesForPath(uniformPath)).isEmpty()) {
				return new FileInclusionEvaluationResult(true,
						connectorShallowConfig.isTestCode(uniformPath), EExclusionReason.NONE);
			}

			return new FileInclusionEvaluationResult(false, false, EExclusionReason.INCLUDE_EXCLUDE_PATTERN);
		}

		// Null content, meaning a deleted file, skips the content check, so a deletion that is
		// included by path is retained.
		if (fileContent != null && connectorShallowConfig.isContentExcluded(fileContent)) {
			return new FileInclusionEvaluationResult(false, false, EExclusionReason.CONTENT_EXCLUDE);
		}

		return inclusionEvaluation;
	}

	private static FileInclusionEvaluationResult fileIsIncluded(String uniformPath,
																RepositoryConnectorShallowConfig connectorShallowConfig,
																Map<String, String> originalPathMap) {
		String uniformPathWithoutRepoIdentifier = StringUtils.stripPrefix(uniformPath,
				connectorShallowConfig.getPrependedRepositoryIdentifier());

		// Three attempts are made in order: the path with the prepended repository identifier
		// removed, then the original repository path from the index, then the transformation
		// patterns.
		if (connectorShallowConfig.fileIsIncluded(uniformPathWithoutRepoIdentifier)) {
			return new FileInclusionEvaluationResult(true,
					connectorShallowConfig.isTestCode(uniformPathWithoutRepoIdentifier), EExclusionReason.NONE);
		}

		//if uniform path nonexistent in our configuration, we look up the original path and try uniformPathTransformationPatterns
		String repositoryPath = originalPathMap.get(uniformPath);
		// Null when the index holds no original path for this uniform path for this connector's
		// repository.
		if (repositoryPath != null && connectorShallowConfig.fileIsIncluded(repositoryPath)) {
			return new FileInclusionEvaluationResult(true, connectorShallowConfig.isTestCode(repositoryPath),
					EExclusionReason.NONE);
		}

		// This result is returned unchanged, including its own exclusion reason and test-code
		// flag.
		return connectorShallowConfig.fileIsIncludedWithTransformations(uniformPathWithoutRepoIdentifier);
	}

	public record FileInclusionEvaluationResult(boolean included, boolean isTestCode,
												EExclusionReason exclusionReason) {
	}

	/**
	 * We assume that the enum constants are sorted according to decreasing specificity.
	 */
	enum EExclusionReason {
		/**
		 * Declaration order is the ordinal order used when choosing among reasons; NONE's null
		 * message makes getMessage return null.
		 */
		NONE(null),
		INCLUDE_EXCLUDE_PATTERN("%s is excluded by project include/exclude-path pattern."),
		CONTENT_EXCLUDE("%s is excluded by project content-exclude pattern.");

		private final String message;

		EExclusionReason(String message) {
			this.message = message;
		}


		/**
		 * Returns a message describing this exclusion reason
		 */
		@VisibleForTesting
		String getMessage(String uniformPath) {
			if (this.message == null) {
				return null;
			}
			// The path fills the %s placeholder: CONTENT_EXCLUDE for "src/A.java" gives
			// "src/A.java is excluded by project content-exclude pattern."
			return String.format(this.message, uniformPath);
		}
	}

	public record PrecommitFile(String uniformPath, boolean isTestCode, @Nullable String fileContent) {

		public boolean isDeleted() {
			// Null content comes straight from the upload map, where a null value marks a file the
			// client deleted.
			return fileContent == null;
		}
	}
}
