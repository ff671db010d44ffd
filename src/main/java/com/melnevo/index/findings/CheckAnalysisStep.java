package com.melnevo.index.findings;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.option.CollectionOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase.ScheduleFindingsSynchronizers;
import com.melnevo.index.issues.WorkItemIndex;
import com.melnevo.index.issues.WorkItemIndex.StoredWorkItem;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase.ScheduleMergeRequestAnnotation;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeEntry.EChangeType;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryContentIndex;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodInfoUpdater;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TestImplementationTermUpdater;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.RemoteFindingIdTracking;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFinding;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckRunner;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.assessment.ETrafficLightColor;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.engine.persistence.store.util.StorageStringAbbreviator;
import org.conqat.lib.commons.uniformpath.UniformPath;

/**
 * Runs the checks on the files that a commit of a repository connector adds or changes (its scheduling commit, once
 * the connector's content updater has stored their text). Each such file whose language (by its extension) the
 * analysis profile of the project's default code scope analyses is scanned and stored as token element
 * ({@link BasicTokenElementIndex}, {@link TokenElementIndex}); a file of a language without scanner is skipped. A
 * deleted file loses its token element. A work item of an ALM connector ({@link WorkItemIndex}) is analysed in the
 * language of its kind (requirements, manual tests or issues), and the checks see the work item. The methods of the
 * stored files are kept in the {@link MethodInfoIndex}, each change with the commit's message from the
 * {@link RepositoryLogIndex}; files that the connector's test-code path patterns match are
 * test code ({@link ExtendedResourceTypeIndex}); with the feature toggle
 * {@link EFeatureToggle#INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION}, their methods are indexed as test
 * implementations for the related-test search ({@link TestImplementationTermUpdater}).
 * <p>
 * Every check of the {@link CheckRegistry} for a language of these files runs on them (phases over all of them), unless
 * the profile disables it: within the profile's analysis groups, an option named by the check's id holds the check's
 * {@link EFindingEnablement} ({@link EFindingEnablement#OFF} disables it); a check no group names has its default
 * enablement. The check's options take the values of the profile's global options and of the options of the group
 * that names it (the latter win). A check that cannot be configured so, or that fails on a file, is logged and left
 * out.
 * <p>
 * The findings of each analysed or deleted file replace its previous ones (those of checks; the findings of external
 * tools stay) in the {@link TrackedFindingsIndex} and
 * {@link TrackedFindingsByIdIndex} at the commit, tracked by a {@link FindingsTracker}; new findings take the ids
 * that a remote instance gives them ({@link RemoteFindingIdTracking}), and new ids are recorded in the
 * {@link BranchAgnosticFindingIdIndex}. A finding's group is the analysis group that names its check, else the check's
 * own group, else its check id; its type is {@code <group>/<check id>} (just the check id if that is the group) and is
 * described in the {@link FindingsSchemaIndex}; it is {@link ETrafficLightColor#RED} if the check is enabled as
 * {@link EFindingEnablement#RED}, else {@link ETrafficLightColor#YELLOW}.
 * <p>
 * Then the project's findings synchronizers run on the stored and deleted files, and its merge request annotation
 * triggers vote on the commit.
 */
public class CheckAnalysisStep extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The changed files of the connector's commits. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private RepositoryChangeIndex changeIndex;

	/** The project's configuration. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** The descriptions of the finding types. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** The ids of all findings ever tracked. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BranchAgnosticFindingIdIndex findingIdIndex;

	/** The Ant patterns of the analysed files that are test code (none if empty). */
	@StepParameter(value = RepositoryConnectorDescriptorBase.TEST_CODE_INCLUDE_PATTERNS_PARAMETER, optional = true)
	private String testCodeIncludePatterns = "";

	/** The Ant patterns of the analysed files that are not test code. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.TEST_CODE_EXCLUDE_PATTERNS_PARAMETER, optional = true)
	private String testCodeExcludePatterns = "";

	/** The text each analysed file had before the commit ({@code null} for a new file), by uniform path. */
	private final Map<String, String> previousTexts = new HashMap<>();

	/** The uniform paths of the files the commit deletes. */
	private final List<String> deletedPaths = new ArrayList<>();

	/** The checks that run, by check id. */
	private final Map<String, EnabledCheck> enabledChecks = new LinkedHashMap<>();

	@Override
	protected Collection<? extends IPostTriggerAction> runStep() throws StorageException, CheckException {
		CommitDescriptor commit = getSchedulingCommit();
		AnalysisProfile profile = metaIndex.getValue(ProjectConfiguration.class)
				.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
		// Without a profile nothing is stored, not even the removal of deleted files' token
		// elements.
		if (profile == null) {
			LOGGER.info("No analysis profile for the code scope {}, so no checks run on {}",
					CodeScopeAware.DEFAULT_CODE_SCOPE, commit);
			return List.of();
		}
		List<SourceFile> files = storeTokenElements(commit, profile);
		List<CheckFinding> findings = runChecks(profile, files);
		LOGGER.debug("The checks found {} findings in {} files of {}", findings.size(), files.size(), commit);
		storeFindings(commit, files, findings);
		for (EnabledCheck check : enabledChecks.values()) {
			CheckInfo info = check.info();
			String description = info.getDescription();
			if (description.isEmpty()) {
				description = info.getReadableName();
			}
			// Written for every enabled check, including those that found nothing; an empty
			// description falls back to the readable name.
			findingsSchemaIndex.setFindingTypeDescription(CodeScopeAware.DEFAULT_CODE_SCOPE,
					new FindingTypeDescription(check.typeId(), description));
		}
		// Only files that were actually stored count as changed, so skipped files are not
		// synchronized.
		return List.of(new ScheduleFindingsSynchronizers(commit,
				new KeyDelta(CollectionUtils.map(files, SourceFile::uniformPath), deletedPaths)),
				new ScheduleMergeRequestAnnotation(commit));
	}

	/** Replaces the findings of the analysed and deleted files with their tracked current findings. */
	private void storeFindings(CommitDescriptor commit, List<SourceFile> files, List<CheckFinding> findings)
			throws StorageException {
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		TrackedFindingsIndex findingsIndex = storageSystem.openProjectIndex(TrackedFindingsIndex.class, atCommit);
		TrackedFindingsByIdIndex findingsByIdIndex = storageSystem.openProjectIndex(TrackedFindingsByIdIndex.class,
				atCommit);
		ListMap<String, TrackedFinding> findingsByPath = new ListMap<>();
		for (CheckFinding finding : findings) {
			EnabledCheck check = enabledChecks.get(finding.checkId());
			// Findings are created without an id; the tracker matches them against the previous
			// findings of the path. Each finding's check must be in enabledChecks, since only
			// those checks ran.
			findingsByPath.add(finding.getUniformPath(), new TrackedFinding(null, check.typeId(), check.group(),
					finding.message(), finding.location(), CodeScopeAware.DEFAULT_CODE_SCOPE, check.assessment()));
		}
		Map<String, String> currentTexts = new LinkedHashMap<>();
		files.forEach(file -> currentTexts.put(file.uniformPath(), file.text()));
		// A null text marks a deleted file: no tracking runs for it, so its check findings are
		// replaced by an empty list.
		deletedPaths.forEach(path -> currentTexts.put(path, null));
		Map<String, List<TrackedFinding>> previousByPath = new LinkedHashMap<>();
		Map<String, List<TrackedFinding>> currentByPath = new LinkedHashMap<>();
		List<TrackedFinding> newFindings = new ArrayList<>();
		Set<String> keptIds = new HashSet<>();
		Map<String, List<TrackedFinding>> otherFindingsByPath = new HashMap<>();
		// Findings whose type does not end in a registry check id belong to other tools and are
		// handed back unchanged on replace.
		Set<String> checkIds = CollectionUtils.mapToSet(CheckRegistry.getInstance().getChecksInfos(), CheckInfo::getId);
		for (Map.Entry<String, String> file : currentTexts.entrySet()) {
			// The lookup is for one path, so the first result is that path's list; null means no
			// findings are stored yet.
			List<TrackedFinding> stored = Objects.requireNonNullElse(
					findingsIndex.getFindings(List.of(UniformPath.parse(file.getKey()))).getFirst(), List.of());
			List<TrackedFinding> previous = CollectionUtils.filter(stored,
					finding -> isCheckFinding(finding, checkIds));
			otherFindingsByPath.put(file.getKey(),
					CollectionUtils.filter(stored, finding -> !isCheckFinding(finding, checkIds)));
			List<TrackedFinding> current = List.of();
			if (file.getValue() != null) {
				current = new FindingsTracker(commit, file.getKey(), previousTexts.get(file.getKey()), file.getValue())
						.track(previous, findingsByPath.getCollectionOrEmpty(file.getKey()));
			}
			// A current finding whose id a previous finding had is kept; every other one is new
			// and may get an id from the remote instance.
			Set<String> previousIds = new HashSet<>(CollectionUtils.map(previous, TrackedFinding::getId));
			for (TrackedFinding finding : current) {
				if (previousIds.contains(finding.getId())) {
					keptIds.add(finding.getId());
				} else {
					newFindings.add(finding);
				}
			}
			previousByPath.put(file.getKey(), previous);
			currentByPath.put(file.getKey(), current);
		}
		Map<String, String> remoteIds = RemoteFindingIdTracking.resolveRemoteIds(getIndexLayer(), getProjectId(),
				metaIndex.getValue(ProjectConfiguration.class), commit, newFindings, keptIds, findingsByIdIndex);
		for (Map.Entry<String, List<TrackedFinding>> file : currentByPath.entrySet()) {
			List<TrackedFinding> current = CollectionUtils.map(file.getValue(), finding -> withId(finding,
					remoteIds.getOrDefault(finding.getId(), finding.getId())));
			findingsIndex.replaceTrackedFindings(UniformPath.parse(file.getKey()),
					otherFindingsByPath.get(file.getKey()), previousByPath.get(file.getKey()), current,
					findingsByIdIndex, findingIdIndex);
		}
	}

	/**
	 * Returns whether a check of the registry (given by the ids of its checks) reported the finding (not e.g. an
	 * external tool).
	 */
	private static boolean isCheckFinding(TrackedFinding finding, Set<String> checkIds) {
		String typeId = finding.getTypeId();
		// Matches the check id at the end of the type id, so "Group/Check" yields "Check". An id
		// without a slash is taken whole, as lastIndexOf gives -1.
		return checkIds.contains(typeId.substring(typeId.lastIndexOf('/') + 1));
	}

	/** Returns the finding with the id. */
	private static TrackedFinding withId(TrackedFinding finding, String id) {
		return new TrackedFinding(id, finding.getTypeId(), finding.getGroupName(), finding.getMessage(),
				finding.getLocation(), finding.getCodeScopeName(), finding.getAssessment(), finding.getBirthCommit());
	}

	/**
	 * Stores the token elements of the files the commit adds or changes in a language of the profile and removes those
	 * of deleted files; returns the stored files.
	 */
	private List<SourceFile> storeTokenElements(CommitDescriptor commit, AnalysisProfile profile)
			throws StorageException {
		HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
		ProjectStorageSystem storageSystem = getIndexLayer().openNonCommitResolvingProjectStorageSystem(getProjectId());
		RepositoryContentIndex contentIndex = storageSystem.openProjectIndex(RepositoryContentIndex.class, atCommit);
		BasicTokenElementIndex basicElementIndex = storageSystem.openProjectIndex(BasicTokenElementIndex.class,
				atCommit);
		TokenElementIndex elementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, atCommit);
		WorkItemIndex workItemIndex = storageSystem.openProjectIndex(WorkItemIndex.class, atCommit);
		// The message is null when the commit has no log entry.
		RepositoryLogEntry logEntry = storageSystem.openProjectIndex(RepositoryLogIndex.class, null).getEntry(commit);
		MethodInfoUpdater methodInfoUpdater = new MethodInfoUpdater(
				storageSystem.openProjectIndex(MethodInfoIndex.class, atCommit), commit,
				logEntry == null ? null : logEntry.message());
		ExtendedResourceTypeIndex resourceTypeIndex = storageSystem.openProjectIndex(ExtendedResourceTypeIndex.class,
				atCommit);
		TestImplementationTermUpdater testTermUpdater = null;
		if (EFeatureToggle.INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			testTermUpdater = new TestImplementationTermUpdater(
					storageSystem.openProjectIndex(PathTermFrequencyIndex.class, atCommit),
					storageSystem.openProjectIndex(TermPathFrequencyIndex.class, atCommit),
					storageSystem.openProjectIndex(TestLinksIndex.class, atCommit),
					new StorageStringAbbreviator(storageSystem.getAbbreviator()));
		}
		List<String> testCodePatterns = CollectionOptionDescriptorBase.parseStringToListOfStrings(testCodeIncludePatterns);
		IncludeExcludeAntPatternSupport testCode = new IncludeExcludeAntPatternSupport(testCodePatterns,
				CollectionOptionDescriptorBase.parseStringToListOfStrings(testCodeExcludePatterns));
		List<SourceFile> files = new ArrayList<>();
		for (RepositoryChangeEntry change : changeIndex.getChangedFiles(commit)) {
			String path = change.path();
			if (change.type() == EChangeType.DELETED) {
				basicElementIndex.removeTokenElement(path);
				elementIndex.removeTokenElement(path);
				methodInfoUpdater.remove(path);
				if (testTermUpdater != null) {
					testTermUpdater.remove(path);
				}
				resourceTypeIndex.removeResource(path);
				// Collected for the findings update and for the synchronizers.
				deletedPaths.add(path);
				continue;
			}
			String text = contentIndex.getContent(path);
			StoredWorkItem workItem = workItemIndex.getWorkItem(path);
			// A path of several languages of the profile (e.g. a header of C and C++) is not taken as C
			Optional<ELanguage> language = (workItem == null ? ELanguage.getAllLanguagesForPath(path)
					: Set.of(workItem.getLanguage())).stream().filter(profile.getLanguages()::contains)
					.min(Comparator.comparing(ELanguage.C::equals));
			// A file without stored text, or without a language of the profile, is neither stored
			// nor removed, so its token elements from earlier commits stay.
			if (text == null || language.isEmpty()) {
				continue;
			}
			TokenElementInfo element = new TokenElementInfo(path, language.get(), text);
			try {
				// The tokens are computed only to find out whether the language has a scanner.
				// This happens before any index is touched, so a skipped file leaves its stored
				// data as it was.
				element.getRawTokens();
			} catch (UnsupportedOperationException e) {
				LOGGER.info("Skipping {}: {}", path, e.getMessage());
				continue;
			}
			// Read before setTokenElement below overwrites it, because the findings tracker later
			// needs the text from before this commit.
			BasicTokenElementInfo previous = basicElementIndex.getTokenElements(List.of(path)).getFirst();
			previousTexts.put(path, previous == null ? null : previous.getText());
			basicElementIndex.setTokenElement(new BasicTokenElementInfo(path, language.get(), text));
			elementIndex.setTokenElement(element);
			methodInfoUpdater.update(element);
			// Without include patterns no file is test code, whatever the exclude patterns say.
			boolean isTestCode = !testCodePatterns.isEmpty() && testCode.isIncluded(path);
			// Written for every stored file, so a file that no longer matches loses the test-code
			// mark.
			resourceTypeIndex.setTestCode(path, isTestCode);
			if (testTermUpdater != null && isTestCode) {
				testTermUpdater.update(element);
			}
			files.add(new SourceFile(path, language.get(), text, isTestCode,
					workItem == null ? null : workItem.toWorkItem()));
		}
		return files;
	}

	/** Runs the checks that the profile enables for the languages of the files on them. */
	private List<CheckFinding> runChecks(AnalysisProfile profile, List<SourceFile> files) throws CheckException {
		Set<ELanguage> languages = new HashSet<>();
		files.forEach(file -> languages.add(file.language()));
		Map<Class<? extends CheckImplementationBase>, Map<String, String>> checks = new LinkedHashMap<>();
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			// With no stored files the language set is empty, so no check runs.
			if (checkInfo.getSupportedLanguages().stream().anyMatch(languages::contains)) {
				addIfEnabled(checkInfo, profile, checks);
			}
		}
		if (checks.isEmpty()) {
			return List.of();
		}
		List<CheckException> failures = new ArrayList<>();
		List<CheckFinding> findings = new CheckRunner(checks).run(files, failures);
		// Failing checks are only logged, and the findings of the other checks are still stored.
		failures.forEach(failure -> LOGGER.warn(failure.getMessage()));
		return findings;
	}

	/**
	 * Adds the check with its option values from the profile if the profile enables it and the values fit, and records
	 * how its findings are stored.
	 */
	private void addIfEnabled(CheckInfo checkInfo, AnalysisProfile profile,
			Map<Class<? extends CheckImplementationBase>, Map<String, String>> checks) {
		AnalysisGroup group = findGroup(profile, checkInfo.getId());
		EFindingEnablement enablement = checkInfo.getDefaultEnablement();
		Map<String, String> values = new LinkedHashMap<>(profile.getOptions());
		if (group != null) {
			String configured = group.getOptions().get(checkInfo.getId());
			// Parsed case-insensitively. An unknown value leaves the check out rather than falling
			// back to its default enablement.
			enablement = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, configured);
			if (enablement == null) {
				LOGGER.warn("Check {} has no valid enablement in group {}: {}", checkInfo.getId(), group.getName(),
						configured);
				return;
			}
			// Group options override the profile's global options of the same name.
			values.putAll(group.getOptions());
		}
		if (enablement == EFindingEnablement.OFF) {
			return;
		}
		// Keeps only the check's own options, which drops, for example, the enablement entries of
		// other checks in the group.
		values.keySet().retainAll(checkInfo.getOptions().keySet());
		Class<? extends CheckImplementationBase> checkClass = checkInfo.getCheckClass()
				.asSubclass(CheckImplementationBase.class);
		try {
			// Built only to validate the values; this runner is discarded and rebuilt with all
			// checks in runChecks.
			new CheckRunner(Map.of(checkClass, values));
		} catch (CheckException e) {
			LOGGER.warn("Check {} is left out: {}", checkInfo.getId(), e.getMessage());
			return;
		}
		checks.put(checkClass, values);
		// The group name comes first from the naming analysis group, then from the check's own
		// group, then from its id.
		String groupName = checkInfo.getGroupName();
		if (group != null) {
			groupName = group.getName();
		} else if (groupName.isEmpty()) {
			groupName = checkInfo.getId();
		}
		ETrafficLightColor assessment = ETrafficLightColor.YELLOW;
		if (enablement == EFindingEnablement.RED) {
			assessment = ETrafficLightColor.RED;
		}
		enabledChecks.put(checkInfo.getId(), new EnabledCheck(checkInfo, groupName, assessment));
	}

	/**
	 * Returns the first analysis group of the profile that names the check (by an option of its id), or {@code null}.
	 */
	static AnalysisGroup findGroup(AnalysisProfile profile, String checkId) {
		// Indicators and groups are searched in order, so a check named in two groups uses the
		// first.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getAnalysisGroups()) {
				if (group.getOptions().containsKey(checkId)) {
					return group;
				}
			}
		}
		return null;
	}

	@Override
	public Set<String> getWriteStores() {
		// The term and test-link stores are declared even when the feature toggle is off.
		Set<String> stores = new HashSet<>(super.getWriteStores());
		stores.add(BasicTokenElementIndex.NAME);
		stores.add(TokenElementIndex.NAME);
		stores.add(MethodInfoIndex.NAME);
		stores.add(PathTermFrequencyIndex.NAME);
		stores.add(TermPathFrequencyIndex.NAME);
		stores.add(TestLinksIndex.NAME);
		stores.add(ExtendedResourceTypeIndex.NAME);
		stores.add(TrackedFindingsIndex.NAME);
		stores.add(TrackedFindingsByIdIndex.NAME);
		stores.add(RemoteTrackingStateIndex.NAME);
		return stores;
	}

	/**
	 * A check that runs, with the group and assessment of its findings.
	 *
	 * @param info the check
	 * @param group the group of its findings
	 * @param assessment the assessment of its findings
	 */
	private record EnabledCheck(CheckInfo info, String group, ETrafficLightColor assessment) {

		/** Returns the type of the check's findings. */
		String typeId() {
			// Group "X" with check "X" gives type "X", while group "G" gives "G/X". Both forms end
			// in the check id, as isCheckFinding requires.
			if (group.equals(info.getId())) {
				return group;
			}
			return group + "/" + info.getId();
		}
	}
}
