/*
 * Lets a user upload uncommitted file contents, stage them as a commit on a per-user pre-commit
 * branch, and later fetch the findings for that commit. requestPreCommitAnalysis normalizes and
 * filters the upload and gathers errors and warnings. While holding the project's staging lock it
 * resolves the base and parent commits and stores a staging commit with only the new, changed or
 * deleted files. It then schedules PreCommitUploadChangeRetriever and returns a Base64 token for
 * that commit, together with the parent's findings shifted onto the uploaded text.
 * pollPreCommitResults decodes such a token and returns the filtered findings once the commit is
 * analyzed, and clearPreCommitBranch deletes one or all of the caller's pre-commit branches.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.CodeFindingsRetriever;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.EPendingExclusionOption;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex.ProjectRepositoryStatus;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.system_info.EHealthCheckStatus;
import com.melnevo.index.system_info.ESystemHealthCheck;
import com.melnevo.index.system_info.ESystemHealthCheck.CheckResult;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.precommit.PreCommitUploadDataFilter.PrecommitFile;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.LocationAdjuster;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.core.stream.IStreamWithException;
import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.PreCommit3Result;
import org.conqat.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.conqat.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchCommitInfo;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.lang.SilentAutoClosable;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/pre-commit3")
public class PreCommit3Service extends ApiBase implements IPreCommit3ServiceApi {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both early returns, the feature toggle and the critical license check, come before any index
     * is opened, so a disabled or unlicensed server does no storage work. Errors from filtering,
     * the limits check and the branch warnings are all gathered in detailedErrors and returned
     * with the result. Whether a token is issued depends on those errors.
     */
    @Override
    public PreCommit3Result requestPreCommitAnalysis(String commitId, String repositoryParentBranchName,
                                                     Map<String, @Nullable String> uploadData, boolean handleFilePathsCaseInsensitive)
            throws StorageException {
        if (EFeatureToggle.PRECOMMIT3_DISABLED.isEnabled()) {
            return PreCommit3StandardErrors.createPreCommitDisabledErrorResult();
        }
        Optional<String> licenseViolation = checkForLicenseViolation();
        if (licenseViolation.isPresent()) {
            return PreCommit3StandardErrors.createLicenseViolationPreCommitAnalysisErrorResult(licenseViolation.get());
        }
        LOGGER.traceEntry(null, commitId, repositoryParentBranchName, uploadData);
        // The same descriptor index is passed to every later step so that branch fallback,
        // base-commit lookup and real-parent lookup use one view of known commits.
        CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

        String baseBranchName = determineBaseBranchName(repositoryParentBranchName, commitDescriptorIndex);

        // The pre-commit branch is named after the branch the user gave, even when it is unknown
        // and the base falls back to the default branch. For example, an unknown "feature-x" still
        // yields a pre-commit branch for "feature-x", with the default branch as base.
        String preCommitBranchName = determinePreCommitBranchName(commitId, repositoryParentBranchName, baseBranchName);
        LOGGER.trace("Pre-Commit branch: {}", preCommitBranchName);

        List<PreCommit3ErrorDetail> detailedErrors = new ArrayList<>();

        // Must run before filtering because it rewrites keys and values of uploadData in place, so
        // the caller has to pass a mutable map.
        normalizeInput(uploadData);
        PreCommitUploadData convertedUploadData = filterAndConvertUploadData(uploadData, preCommitBranchName,
                detailedErrors::add);
        // The limit check runs on the converted data, so files already rejected by the filter do
        // not count against the limits.
        detailedErrors.addAll(PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(),
                serviceInfo.getPrimaryPublicId(), convertedUploadData, serviceInfo.getGlobalStorageSystem()));

        detailedErrors.addAll(calculatePossibleUserWarnings(repositoryParentBranchName, baseBranchName,
                preCommitBranchName));
        LOGGER.trace("Errors: {}", detailedErrors);

        // The lock is keyed by the project's public id and covers reading the newest staging
        // commit and writing the new one. Without it, two uploads in the same project could choose
        // the same parent commit.
        try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
                serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {

            CommitDescriptor baseCommitFromServiceInput = determineBaseCommitFromServiceInput(commitId, baseBranchName,
                    commitDescriptorIndex);

            CommitDescriptor realParentCommit = determineRealParentCommit(commitDescriptorIndex, preCommitBranchName,
                    baseCommitFromServiceInput);

            // The token is null when an abortion error exists, when no valid file is left, or when
            // nothing differs from the real parent.
            String token = calculatePreCommitToken(detailedErrors, convertedUploadData, handleFilePathsCaseInsensitive,
                    baseBranchName, preCommitBranchName, baseCommitFromServiceInput, realParentCommit);

            // Current findings are computed from the real parent even when no token was issued, so
            // the caller still gets the findings of the unchanged code.
            return LOGGER.traceExit(new PreCommit3Result(token, detailedErrors,
                    determineCurrentFindings(convertedUploadData, realParentCommit)));
        }
    }

    /**
     * Changes keys and values in place: each path goes through UniformPathCompatibilityUtil and
     * each non-null content has its line separators normalized. A null content stays null.
     */
    private static void normalizeInput(
            Map<String, @Nullable String> uploadData) {
        // Loops over a copy because entries are removed and added during the loop. Changing a
        // standard map while iterating its own entry set is not allowed.
        for (Map.Entry<String, String> entry : new HashMap<>(uploadData).entrySet()) {
            String inputPath = entry.getKey();
            String inputContent = entry.getValue();
            String normalizedPath = UniformPathCompatibilityUtil.convert(inputPath)
                    .toString();

            String normalizedContent;
            if (inputContent == null) {
                normalizedContent = null;
            } else {
                // Normalizing here keeps later text comparisons with stored content from reporting
                // a change that is only in line separators.
                normalizedContent = StringUtils.normalizeLineSeparatorsPlatformIndependent(inputContent);
            }

            // The old key is removed only when the path actually changed. If two input paths
            // normalize to the same path, the entry handled last wins, and the order depends on
            // the copied HashMap's iteration.
            if (!inputPath.equals(normalizedPath)) {
                uploadData.remove(inputPath);
            }
            // Also runs for unchanged paths, replacing the content with its normalized form.
            uploadData.put(normalizedPath, normalizedContent);
        }
    }

    /**
     * Both entries are file-independent, so they carry no affected path, and the last argument
     * passed to each is false.
     */
    private List<PreCommit3ErrorDetail> calculatePossibleUserWarnings(String repositoryParentBranchName,
                                                                      String baseBranchName, String preCommitBranchName) throws StorageException {
        List<PreCommit3ErrorDetail> detailedErrors = new ArrayList<>();

        // branch name provided by the user is not known
        if (repositoryParentBranchName != null && !baseBranchName.equals(repositoryParentBranchName)) {
            detailedErrors.add(PreCommit3ErrorDetail.createFileIndependentError(
                    EPrecommit3ErrorType.BRANCH_UNKNOWN,
                    "The branch '" + repositoryParentBranchName + "' is not known in Melnevo. The branch '"
                            + baseBranchName + "' will be used as fallback",
                    false));
        }

        // neither the pre-commit branch nor the base branch is in a live analysis state
        if (!isBranchInLiveAnalysisState(preCommitBranchName, baseBranchName)) {
            detailedErrors.add(PreCommit3ErrorDetail.createFileIndependentError(
                    EPrecommit3ErrorType.ANALYSIS_NOT_LIVE,
                    "Melnevo is currently analyzing older commits in your project and will analyse your pre-commits " +
                            "on the older project state.",
                    false
            ));
        }
        return detailedErrors;
    }

    /**
     * The pre-commit branch is checked first. If it has any recorded analysis state, that state
     * alone decides and the base branch is not looked at. The base branch is used only when the
     * pre-commit branch has no state. When neither has a state, the result is false, which
     * triggers the not-live warning.
     */
    private boolean isBranchInLiveAnalysisState(String preCommitBranch, String baseBranch) throws StorageException {
        BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
        return IStreamWithException.of(preCommitBranch, baseBranch)
                .withException(StorageException.class)
                .map(branchAnalysisStateIndex::getAnalysisState)
                .filter(Objects::nonNull)
                .findFirst()
                .map(AnalysisState::getState)
                .map(EAnalysisState::isLive)
                .orElse(false)
                .booleanValue();
    }

    /**
     * Returns the pre-commit token.
     */
    private @Nullable String calculatePreCommitToken(List<PreCommit3ErrorDetail> detailedErrors,
                                                     PreCommitUploadData uploadData, boolean handleFilePathsCaseInsensitive, String baseBranchName,
                                                     String preCommitBranchName, CommitDescriptor baseCommitFromServiceInput,
                                                     CommitDescriptor realParentCommit) throws StorageException {
        // Any file-independent abortion error stops the upload entirely: nothing is staged,
        // nothing is scheduled and no statistics task is stored.
        if (detailedErrors.stream().anyMatch(PreCommit3ErrorDetail::isFileIndependentAbortionError)) {
            return null;
        }
        // Only files named by an error flagged resultsInvalid are dropped. Other errors stay in
        // the list that is reported to the client.
        PreCommitUploadData filteredUploadData = filterOutErrors(uploadData, detailedErrors);

        if (filteredUploadData.isEmpty()) {
            return null;
        }

        // The parent for the staging commit chains onto the newest earlier upload on this
        // pre-commit branch. Change detection, however, compares against realParentCommit.
        CommitDescriptor parentCommit = determineParentCommit(preCommitBranchName, baseCommitFromServiceInput);
        String token = submitPreCommitAnalysis(preCommitBranchName, parentCommit, filteredUploadData, realParentCommit,
                handleFilePathsCaseInsensitive);
        // The statistics task is recorded with the unfiltered upload data and with whatever token
        // submitPreCommitAnalysis returned.
        openGlobalIndex(PrecommitStatisticsIndex.class).storeNewTask(serviceInfo.getInternalId(),
                serviceInfo.getPrimaryPublicId(), token, getUser(), uploadData, baseBranchName);
        return token;
    }

    /**
     * Determines the branch name which will be used as the base for pre-commit uploads.
     */
    private String determineBaseBranchName(String repositoryParentBranchName,
                                           CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
        // repositoryParentBranchName is given by the user
        String baseBranchName = repositoryParentBranchName;
        // Falls back to the default branch in three cases: no name was given, the repository
        // status does not list the name, or the descriptor index has no commit for it yet. For
        // example, a branch that exists but has no indexed commit still uses the default branch.
        if (repositoryParentBranchName == null || !branchExists(repositoryParentBranchName)
                || commitDescriptorIndex.getLatestCommitForBranch(repositoryParentBranchName)
                .isEmpty()) {
            baseBranchName = getDefaultBranchName();
        }
        return baseBranchName;
    }

    /**
     * Connectors without a repository type are left out, so only repository-backed connectors
     * reach the upload filter.
     */
    private static UnmodifiableList<RepositoryConnectorShallowConfig> toShallowConnectorConfigs(
            UnmodifiableList<ConnectorConfiguration> connectors) {
        return connectors.stream()
                .filter(connector -> connector.getRepositoryType().isPresent())
                .map(RepositoryConnectorShallowConfig::new)
                .collect(CollectionUtils.toUnmodifiableList());
    }

    /**
     * Determines the "real" parent commit for the pre-commit branch: the latest known commit on the
     * pre-commit branch, or the given base commit if the pre-commit branch has no known commits yet.
     */
    private static CommitDescriptor determineRealParentCommit(CommitDescriptorIndex commitDescriptorIndex,
                                                              String preCommitBranchName, CommitDescriptor baseCommitFromServiceInput) throws StorageException {
        List<ParentedCommitDescriptor> knownCommitOnPreCommitBranch =
                commitDescriptorIndex.getCommitsForBranch(preCommitBranchName);
        if (knownCommitOnPreCommitBranch.isEmpty()) {
            return baseCommitFromServiceInput;
        }
        // The last entry of the list is taken as the latest commit on the pre-commit branch.
        return CollectionUtils.getLast(knownCommitOnPreCommitBranch);
    }

    /**
     * Returns only valid uploaded files (by e.g. checking their file paths) and converts filtered files
     * into {@link PreCommitUploadData}.
     */
    private PreCommitUploadData filterAndConvertUploadData(Map<String, @Nullable String> uploadData,
                                                           String preCommitBranchName,
                                                           Consumer<PreCommit3ErrorDetail> errorCallback) throws StorageException {
        // The project configuration from the meta index supplies both the connectors and the
        // configured languages that the filter checks paths against.
        ProjectConfiguration projectConfiguration =
                (ProjectConfiguration) openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);
        UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
        Set<ELanguage> configuredLanguages = projectConfiguration.getConfiguredLanguages();
        // Original paths are read at the head of the pre-commit branch. Rejected files are
        // reported through errorCallback rather than returned.
        Map<String, PrecommitFile> filteredUploadData =
                new PreCommitUploadDataFilter(toShallowConnectorConfigs(connectors),
                        openProjectIndex(RepositoryOriginalPathIndex.class,
                                HistoryAccessOption.readHead(preCommitBranchName)))
                        .filterUploadData(uploadData, configuredLanguages, errorCallback);
        return convertUploadData(filteredUploadData);
    }

    /**
     * Splits the filtered files into three groups. Deleted files go only into the deleted list.
     * Every other file goes into the content map and, if flagged as test code, into the test set
     * as well.
     */
    private static PreCommitUploadData convertUploadData(Map<String, PrecommitFile> uploadData) {
        Map<String, String> uniformPathToContentMap = new HashMap<>();
        List<String> deletedUniformPaths = new ArrayList<>();
        Set<String> testPaths = new HashSet<>();
        for (Map.Entry<String, PrecommitFile> entry : uploadData.entrySet()) {
            String uniformPath = entry.getKey();
            if (entry.getValue().isDeleted()) {
                deletedUniformPaths.add(uniformPath);
                continue;
            }

            uniformPathToContentMap.put(uniformPath, entry.getValue().fileContent());

            if (entry.getValue().isTestCode()) {
                testPaths.add(uniformPath);
            }
        }
        return new PreCommitUploadData(uniformPathToContentMap, deletedUniformPaths, testPaths);
    }

    /**
     * Works on copies, so the input data is unchanged. Errors without resultsInvalid are ignored.
     * Removing a path that is absent, or a null path, changes nothing in these HashMap and HashSet
     * copies.
     */
    private static PreCommitUploadData filterOutErrors(PreCommitUploadData data,
                                                       Collection<PreCommit3ErrorDetail> errorDetails) {
        HashMap<String, String> pathToContent = new HashMap<>(data.getUniformPathToContentMap());
        HashSet<String> deletedPaths = new HashSet<>(data.getDeletedUniformPaths());
        HashSet<String> testPaths = new HashSet<>(data.getTestCodePaths());

        for (PreCommit3ErrorDetail error : errorDetails) {
            if (error.resultsInvalid) {
                pathToContent.remove(error.affectedUniformPath);
                deletedPaths.remove(error.affectedUniformPath);
                testPaths.remove(error.affectedUniformPath);
            }
        }
        return new PreCommitUploadData(pathToContent, deletedPaths, testPaths);
    }

    /**
     * Returns the parent commit for the current pre-commit upload.
     */
    private CommitDescriptor determineParentCommit(String preCommitBranchName, CommitDescriptor baseCommit)
            throws StorageException {
        // Long.MAX_VALUE as the time bound asks for the newest staging commit on the branch,
        // whenever it was made. If no staging commit exists yet, the base commit is the parent.
        IBranchingLayer preCommitStagingLayer = getProjectStorageSystem().openBranchingLayer(
                PreCommitUploadStagingIndex.class);
        IBranchCommitInfo existingCommit = preCommitStagingLayer
                .getNewestCommitBeforeOrAt(preCommitBranchName, Long.MAX_VALUE);
        if (existingCommit != null) {
            return existingCommit.toCommitDescriptor();
        }
        return baseCommit;
    }

    /**
     * Returns the name of the pre-commit branch.
     */
    private String determinePreCommitBranchName(@Nullable String commitId,
                                                @Nullable String repositoryParentBranchName,
                                                String baseBranchName) {
        // When no branch name was given, the base branch stands in for it. A commit id, when
        // present, still takes precedence in the overload below.
        if (repositoryParentBranchName == null) {
            return determinePreCommitBranchName(commitId, baseBranchName);
        }

        return determinePreCommitBranchName(commitId, repositoryParentBranchName);
    }

    /**
     * Example: with commitId "abc" the name is built from the user name and "abc", and the branch
     * name is ignored. Without a commit id, it is built from the user name and the branch name.
     */
    private String determinePreCommitBranchName(String commitId,
                                                String repositoryParentBranchName) {
        if (commitId != null) {
            return PreCommitUtils
                    .createPrecommitBranchNameForCommitId(getUser().getUsername(), commitId);
        }
        return PreCommitUtils
                .createPrecommitBranchNameForBranchName(getUser().getUsername(), repositoryParentBranchName);
    }

    /**
     * Checks whether the given branch is known.
     */
    private boolean branchExists(String repositoryParentBranchName) throws StorageException {
        ProjectRepositoryChangeIndex projectRepositoryChangeIndex =
                openProjectIndex(ProjectRepositoryChangeIndex.class, null);
        ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();

        // A branch counts as known only if the project's repository status lists it. Indexed
        // commits are not checked here.
        return repositoryStatus.getBranchNames().contains(repositoryParentBranchName);
    }

    /**
     * Creates a staging commit containing the pre-commit files that are new, changed, or deleted
     * compared to {@code parentForChangeDetermination}.
     * <p>
     * Only supported files are included. The staging commit is stored and the
     * {@link PreCommitUploadChangeRetriever} is scheduled for further processing.
     * <p>
     * Furthermore, a pre-commit token is generated, which is supposed to be used by clients to poll
     * for the pre-commit results.
     *
     * @return Pre-Commit token or {@code null} if the upload contains no changes.
     */
    private String submitPreCommitAnalysis(String preCommitBranchName, CommitDescriptor parentCommit,
                                           PreCommitUploadData uploadData, CommitDescriptor parentForChangeDetermination,
                                           boolean handleFilePathsCaseInsensitive) throws StorageException {
        PreCommitUploadCommit uploadCommit = determineChangedFilesAndBuildUploadCommit(uploadData,
                parentForChangeDetermination, preCommitBranchName, parentCommit, handleFilePathsCaseInsensitive);
        // An empty commit is neither stored nor scheduled, so repeated uploads of identical
        // content create no new staging commits.
        if (uploadCommit.isEmpty()) {
            return null;
        }

        // The staging data is written before the token is built, so a client polling with the
        // token finds the commit info.
        storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(uploadCommit);
        return encodeToken(uploadCommit.getCommit());
    }

    /**
     * Determines newly added, changed, and deleted files, and returns a {@link PreCommitUploadCommit} with them.
     */
    private PreCommitUploadCommit determineChangedFilesAndBuildUploadCommit(PreCommitUploadData uploadData,
                                                                            CommitDescriptor realParent, String preCommitBranchName,
                                                                            CommitDescriptor parentCommitForPreCommitUpload,
                                                                            boolean handleFilePathsCaseInsensitive) throws StorageException {
        // Existing files are read at realParent, which is the pre-commit branch's latest known
        // commit or the base commit. They are not read at the staging parent.
        Map<String, BasicTokenElementInfo> existingFiles = determineExistingFiles(uploadData,
                realParent, handleFilePathsCaseInsensitive);

        Set<ELanguage> supportedLanguages = getConfiguredLanguages();

        // The returned set is mutable because the loop below adds old paths of renamed matches to
        // it.
        Set<String> deletedFiles = determineDeletedFiles(uploadData, existingFiles, supportedLanguages);

        PairList<String, String> newFiles = new PairList<>();
        PairList<String, String> changedFiles = new PairList<>();
        Set<String> testCodeFiles = new HashSet<>();
        for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
            String path = entry.getKey();
            String content = entry.getValue();

            // Files whose language is not among the configured ones are skipped entirely. They are
            // not staged and not marked as test code.
            if (CollectionUtils
                    .intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(path))
                    .isEmpty()) {
                continue;
            }

            // Three cases: no stored file means a new file. A stored file found under a different
            // path, which can only come from the suffix lookup, means a rename: the uploaded path
            // is added as new and the stored path as deleted. The same path with different text
            // means a changed file. Identical text produces no entry.
            BasicTokenElementInfo existingContent = existingFiles.get(path);
            if (existingContent == null) {
                newFiles.add(path, content);
            } else if (!existingContent.getUniformPath()
                    .equals(path)) {
                newFiles.add(path, content);
                deletedFiles.add(existingContent.getUniformPath());
            } else if (!content.equals(existingContent.getText())) {
                changedFiles.add(path, content);
            }

            // Test-code marking happens after the case checks, so an unchanged file that was
            // uploaded as test code is still listed in testCodeFiles.
            if (uploadData.getTestCodePaths().contains(path)) {
                testCodeFiles.add(path);
            }
        }
        return new PreCommitUploadCommit(preCommitBranchName, parentCommitForPreCommitUpload, newFiles, changedFiles,
                deletedFiles, testCodeFiles);
    }

    private Map<String, BasicTokenElementInfo> determineExistingFiles(PreCommitUploadData uploadData,
                                                                      CommitDescriptor realParent, boolean handleFilePathsCaseInsensitive) throws StorageException {
        // Content is read on the real parent's branch at its timestamp.
        HistoryAccessOption historyAccessOption =
                HistoryAccessOption.readTimestamp(realParent.getBranchName(), realParent.getTimestamp());
        BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
        // Deleted and uploaded paths are looked up together. The union removes duplicates before
        // the batch lookup.
        List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(uploadData.getDeletedUniformPaths(),
                uploadData.getUniformPathToContentMap().keySet()));
        // zip pairs each path with the element at the same position, so getTokenElements must
        // return one entry per path in order. Null entries mark paths with no content at the
        // parent.
        Map<String, BasicTokenElementInfo> existingFiles =
                PairList.zip(allPaths, contentIndex.getTokenElements(allPaths)).toMap();
        if (handleFilePathsCaseInsensitive) {
            performCaseInsensitivePathLookup(existingFiles, contentIndex, historyAccessOption);
        }
        return existingFiles;
    }

    /**
     * Only null entries are resolved. A match is taken only when the suffix lookup returns exactly
     * one path. Zero or several candidates leave the entry null, so the file stays new or the
     * deletion is dropped.
     */
    private void performCaseInsensitivePathLookup(Map<String, BasicTokenElementInfo> existingFiles,
                                                  BasicTokenElementIndex contentIndex, HistoryAccessOption historyAccessOption) throws StorageException {
        PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
        for (Map.Entry<String, BasicTokenElementInfo> mapping : existingFiles.entrySet()) {
            if (mapping.getValue() != null) {
                continue;
            }
            List<String> possiblePaths = pathLookupIndex.lookupSuffix(mapping.getKey());
            if (possiblePaths.size() == 1) {
                mapping.setValue(contentIndex.getTokenElement(possiblePaths.get(0)));
            }
        }
    }

    /**
     * Reads the languages from the analysis profile in the meta index. These decide which files
     * are staged, separately from the project-configuration languages used by the upload filter.
     */
    private Set<ELanguage> getConfiguredLanguages() throws StorageException {
        return AnalysisProfileUtils
                .getConfiguredLanguages(openProjectIndex(MetaIndex.class, null));
    }

    /**
     * A deletion is kept only if its language is configured and the path had content at the real
     * parent. Deleting a file the parent never held is silently dropped.
     */
    private static Set<String> determineDeletedFiles(PreCommitUploadData uploadData,
                                                     Map<String, BasicTokenElementInfo> existingFiles, Set<ELanguage> supportedLanguages) {
        Set<String> deletedFiles = new HashSet<>();
        for (String deletedPath : uploadData.getDeletedUniformPaths()) {
            if (CollectionUtils
                    .intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(deletedPath))
                    .isEmpty()) {
                continue;
            }
            if (existingFiles.get(deletedPath) == null) {
                continue;
            }
            deletedFiles.add(deletedPath);
        }
        return deletedFiles;
    }

    /**
     * The staging index reads the head of the commit's branch and writes at the upload's
     * timestamp. The commit info is stored before the trigger is scheduled, so the retriever can
     * find the staged data.
     */
    private void storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(PreCommitUploadCommit uploadCommit)
            throws StorageException {
        PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
                HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit()
                                .getBranchName(),
                        uploadCommit.getTimestamp()));
        stagingIndex.setCommitInfo(uploadCommit);

        ISchedulerCommunicator.getInstance()
                .scheduleExternallyStartedTrigger(getIndexLayer(), serviceInfo.getInternalId(),
                        PreCommitUploadChangeRetriever.class);
    }

    /**
     * Serializes the commit in its service-call format, encodes it as UTF-8 and then as Base64.
     * decodeToken reverses these steps.
     */
    private static String encodeToken(CommitDescriptor commit) {
        return Base64.getEncoder()
                .encodeToString(commit.toServiceCallFormat()
                        .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives the client findings at once by taking the parent's findings for each uploaded file and
     * moving their locations from the stored text to the uploaded text with LocationAdjuster.
     */
    private List<TrackedFinding> determineCurrentFindings(PreCommitUploadData uploadData, CommitDescriptor realParent)
            throws StorageException {
        HistoryAccessOption historyAccess = HistoryAccessOption
                .readCommit(realParent);
        BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccess);
        TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccess);

        // paths fixes one order that both batch lookups follow, so index i refers to the same file
        // in currentContent and currentFindings.
        List<String> paths = new ArrayList<>(uploadData.getUniformPathToContentMap()
                .keySet());
        List<BasicTokenElementInfo> currentContent = contentIndex.getTokenElements(paths);
        List<List<TrackedFinding>> currentFindings =
                findingsIndex.getFindings(UniformPathCompatibilityUtil.convertCollection(paths));

        List<TrackedFinding> findings = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            // Files without findings, or with no content at the parent (new files), are skipped,
            // because there is nothing to adjust.
            if (CollectionUtils.isNullOrEmpty(currentFindings.get(i)) || currentContent.get(i) == null) {
                continue;
            }

            LocationAdjuster adjuster = new LocationAdjuster(currentContent.get(i)
                    .getText(), uploadData.getUniformPathToContentMap()
                    .get(paths.get(i)));
            findings.addAll(IndexFindingUtils.adjustFindingLocations(adjuster,
                    currentFindings.get(i),
                    TrackedFinding::new));
        }
        return applyBlacklistFilter(findings, realParent);
    }

    /**
     * A commit id that matches a processed commit is used directly, without the in-progress
     * walk-back. Otherwise the branch's latest commit is used, after stepping back past commits
     * still being analyzed. A branch with no commits is rejected with BadRequestException.
     */
    private CommitDescriptor determineBaseCommitFromServiceInput(String commitId,
                                                                 String repositoryParentBranchName, CommitDescriptorIndex commitDescriptorIndex)
            throws BadRequestException, StorageException {
        if (commitId != null) {
            RepositoryRevisionIndex repositoryRevisionIndex = getProjectStorageSystem()
                    .openProjectIndex(RepositoryRevisionIndex.class, null);
            Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstProcessedCommit(commitId);
            if (commit.isPresent()) {
                return commit.get();
            }
        }
        return pickFirstFinishedCommit(
                commitDescriptorIndex.getLatestCommitForBranch(repositoryParentBranchName)
                        .orElseThrow(() -> new BadRequestException(
                                "Could not find any commits on branch " + repositoryParentBranchName)),
                commitDescriptorIndex);
    }

    /**
     * Walks back along the first-parent chain on the same branch and picks the first commit that is
     * not currently in analysis progress.
     */
    private ParentedCommitDescriptor pickFirstFinishedCommit(ParentedCommitDescriptor commit,
                                                             CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
        // The loop stops at the first commit not in progress, at a commit without a first parent,
        // or when the first parent lies on another branch. In the last two cases the returned
        // commit may still be in progress. Example: C3 and C2 in progress, C1 finished, all on one
        // branch, so C1 is returned.
        Set<CommitDescriptor> commitsInProgress = CollectionUtils
                .mapToSet(openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
                        RevisionAnalysisProgress::commit);
        while (commitsInProgress.contains(commit) &&
                commit.getFirstParentCommit() != null &&
                commit.isOnSameBranchAs(commit.getFirstParentCommit())) {
            commit = commitDescriptorIndex.getCommit(commit.getFirstParentCommit());
        }
        return commit;
    }

    @Override
    public PreCommit3Result pollPreCommitResults(String token) throws StorageException {
        // A malformed token makes the Base64 decoder throw IllegalArgumentException before any
        // index is read.
        CommitDescriptor commit = decodeToken(token);
        HistoryAccessOption historyAccess = HistoryAccessOption.readCommit(commit);
        PreCommitUploadStagingIndex stagingIndex = openProjectIndex(
                PreCommitUploadStagingIndex.class, historyAccess);

        // Commit info is read at the token's commit. If it is absent or belongs to another commit,
        // the staging data for this token is gone, and the task is closed as purged.
        PreCommitUploadCommit commitInfo = stagingIndex.getCommitInfo();
        if (commitInfo == null || !commitInfo.getCommit()
                .equals(commit)) {
            openGlobalIndex(PrecommitStatisticsIndex.class).terminateTask(serviceInfo.getInternalId(), token,
                    getUser(), PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.PRECOMMIT_BRANCH_PURGED);
            return PreCommit3StandardErrors.createResultForPreCommit3BranchMissingDuringPoll();
        }

        // While analysis is pending, the same token is returned with no findings and the poll is
        // logged, so the client can poll again.
        if (!preCommitResultsReady(commit)) {
            openGlobalIndex(PrecommitStatisticsIndex.class).logPollingEvent(serviceInfo.getInternalId(), token,
                    getUser());
            return new PreCommit3Result(token, Collections.emptyList(), null);
        }

        // Only new and changed files are queried. Deleted files have no findings in the staging
        // commit.
        List<String> paths = new ArrayList<>();
        paths.addAll(commitInfo.getNewFiles()
                .extractFirstList());
        paths.addAll(commitInfo.getChangedFiles()
                .extractFirstList());
        TrackedFindingsIndex findingsIndex = getProjectStorageSystem()
                .openProjectIndex(TrackedFindingsIndex.class, historyAccess);

        List<TrackedFinding> allFindings = new ArrayList<>();
        for (List<TrackedFinding> findings : findingsIndex.getFindings(
                UniformPathCompatibilityUtil.convertCollection(paths))) {
            // Paths that have no findings come back as null lists and are skipped.
            if (findings != null) {
                allFindings.addAll(findings);
            }
        }
        allFindings = applyBlacklistFilter(allFindings, commit);
        openGlobalIndex(PrecommitStatisticsIndex.class).terminateTask(serviceInfo.getInternalId(), token, getUser(),
                PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);
        // Once findings are delivered, the statistics task is closed and the result carries no
        // token.
        return new PreCommit3Result(null, Collections.emptyList(), allFindings);
    }

    @VisibleForTesting
    static CommitDescriptor decodeToken(String token) {
        return CommitDescriptor.fromServiceCallFormat(
                new String(Base64.getDecoder()
                        .decode(token), StandardCharsets.UTF_8));
    }

    /**
     * Results count as ready only when the commit has a repository log entry and is not in the
     * current analysis progress.
     */
    private boolean preCommitResultsReady(CommitDescriptor commit) throws StorageException {
        RepositoryLogIndex logIndex = getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class,
                null);
        if (logIndex.getEntry(commit) == null) {
            return false;
        }

        Set<CommitDescriptor> commitsInProgress = CollectionUtils
                .mapToSet(openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
                        RevisionAnalysisProgress::commit);
        return !commitsInProgress.contains(commit);
    }

    @Override
    public void clearPreCommitBranch(String commitId, String repositoryParentBranchName)
            throws StorageException {
        // The commit id wins over the branch name. With neither given, every pre-commit branch of
        // the current user is deleted.
        if (commitId != null) {
            deletePreCommitBranch(PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), commitId));
        } else if (repositoryParentBranchName != null) {
            deletePreCommitBranch(PreCommitUtils.createPrecommitBranchNameForBranchName(getUser().getUsername(),
                    repositoryParentBranchName));
        } else {
            // Branch names are collected while holding the staging lock, so the set is built from
            // one consistent view of the staging layer.
            try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
                    serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {
                IBranchingLayer preCommitStagingLayer =
                        getProjectStorageSystem().openBranchingLayer(PreCommitUploadStagingIndex.class);
                // Keeps only pre-commit branch names whose embedded user name equals the caller's,
                // so other users' branches are not touched.
                Set<String> branchesToDelete = preCommitStagingLayer.getCommitInfos().stream()
                        .map(IBranchCommitInfo::getBranchName).filter(PreCommitUtils::isPrecommitBranchName)
                        .filter(branch -> getUser().getUsername().equals(PreCommitUtils.extractPrecommitUserName(branch)))
                        .collect(Collectors.toSet());
                for (String preCommitBranch : branchesToDelete) {
                    deletePreCommitBranch(preCommitBranch);
                }
            }
        }
    }

    private void deletePreCommitBranch(String preCommitBranch) throws StorageException {
        // Deletion runs under the same project staging lock that uploads use, so a branch is not
        // removed while an upload is writing to it.
        try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
                serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {
            IBranchingLayer branchingLayer = openBranchingLayerInProject("pre-commit-staging", PreCommitUploadStagingIndex.class);
            PreCommitUtils.deletePrecommitBranches(branchingLayer, List.of(preCommitBranch), serviceInfo.getInternalId(),
                    getIndexLayer(), "Scheduled due to pre-commit upload.");
        }
    }

    private Optional<String> checkForLicenseViolation() throws StorageException {
        CheckResult licenseStatus = ESystemHealthCheck.LICENSE.performCheck(serviceInfo.getIndexLayer());
        // Only a CRITICAL license status blocks uploads. Any other status, including warnings,
        // lets the request go on.
        if (licenseStatus.status() == EHealthCheckStatus.CRITICAL) {
            return Optional.of(licenseStatus.message());
        }
        return Optional.empty();
    }

    /**
     * Looks up the flagged (blacklisted) findings for the commit and wraps each finding with that
     * information. It filters them with filterByFindingExclusionType using the EXCLUDED and ALL
     * options, then converts the remaining findings back to plain TrackedFinding.
     */
    private List<TrackedFinding> applyBlacklistFilter(List<TrackedFinding> findings, CommitDescriptor commit)
            throws StorageException {
        FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(serviceInfo.getPrimaryPublicId(),
                getProjectStorageSystem(), getIndexLayer());
        Map<String, FindingBlacklistInfo> flaggedFindings = new CodeFindingsRetriever(getProjectStorageSystem())
                .getFlaggedFindings(findings, commit);
        List<ExtendedTrackedFinding> extendedFindings = ExtendedTrackedFindingUtils.fromTrackedFindings(findings,
                calculationInfo, flaggedFindings);
        List<ExtendedTrackedFinding> allExtendedFindings = BasicFindingFilterUtils
                .filterByFindingExclusionType(extendedFindings, EBlacklistingOption.EXCLUDED,
                        EPendingExclusionOption.ALL);
        return CollectionUtils.map(allExtendedFindings, TrackedFinding::new);
    }

}
