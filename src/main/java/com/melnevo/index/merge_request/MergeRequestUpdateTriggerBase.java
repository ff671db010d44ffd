package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Common base class for merge request triggers for platforms (such as GitLab or GitHub).
 * Generally needed to perform the initial merge request calculation when a merge request is updated, created, etc.
 *
 * @param <Provider>                   the merge request provider type responsible for communication with its specific platform
 * @param <PlatformSpecificMergeRequest>    the merge request object of the platform specific merge request, i.e. the merge request representation that is parsed directly from its webhook payload
 * @param <PlatformSpecificBuildJob>        the build job type of the platformmerge request
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob>, PlatformSpecificMergeRequest, PlatformSpecificBuildJob>
		extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private MergeRequestIndex mergeRequestIndex;

	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	private RepositoryRevisionIndex repositoryRevisionIndex;

	private CrossRepositoryMergeRequestSourceBranchesIndex crossRepoMergeRequestSourceBranchesIndex;

	private TriggerIndex triggerIndex;

	@Override
	public final void execute() throws ConQATException {
		MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());

		// These indexes are stored in fields because the private helpers use them. The
		// cross-repository source-branch index is opened only for cross-repository merge requests,
		// in execute(identifier, provider).
		mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);

		try {
			// Service-call failures from provider creation or processing are logged, not rethrown,
			// so the job ends normally and is not retried. Storage and ConQAT exceptions still
			// propagate.
			execute(mergeRequestIdentifier,
					createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
							mergeRequestIdentifier.repositoryName));
		} catch (ServiceCallException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	protected void execute(MergeRequestIdentifier mergeRequestIdentifier,
						   Provider provider) throws StorageException, ServiceCallException {
		PlatformSpecificMergeRequest platformMergeRequest = provider.getPlatformMergeRequest(
				mergeRequestIdentifier.id);
		// A null platform merge request means the provider no longer returns it. It then skips the
		// cross-repository index and is removed as inactive in processMergeRequest.
		if (platformMergeRequest != null && provider.isCrossRepositoryMergeRequest(platformMergeRequest)) {
			// Before we can update a merge request (and thus update the source branches index)
			// we have to make sure to open the correct index.
			// For more info on the MergeRequestUtils#guessConnectorFromProject check its JavaDoc!
			openCrossRepositoryMergeRequestSourceBranchesIndex(mergeRequestIdentifier);
		}

		// From this point onwards cross repository merge request handling should be analogous to regular (single repository) merge requests.
		// Please take extra care when changing stuff here!
		processMergeRequest(mergeRequestIdentifier, platformMergeRequest, provider);
	}

	/**
	 * @param mergeRequestIdentifier the {@link MergeRequestIdentifier} to process
	 * @param platformMergeRequest   Is passed in as it might already be in memory and can thus be passed in as library object right away. If it is NULL it is assumed to be removed already and won't be stored.
	 * @param provider               the {@link Provider}
	 */
	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
									   @Nullable PlatformSpecificMergeRequest platformMergeRequest,
									   Provider provider)
			throws StorageException, ServiceCallException {
		LOGGER.debug("Processing platform merge request {} with payload: {}",
				() -> mergeRequestIdentifier,
				() -> JsonUtils.serializeToJSON(platformMergeRequest)
		);
		// Both null and unsupported merge requests are removed from the index instead of being
		// converted. convertToMergeRequest is only ever called with a non-null, supported merge
		// request.
		if (platformMergeRequest == null || !provider.isMergeRequestSupported(platformMergeRequest)) {
			LOGGER.debug("Platform merge request {} is inactive", mergeRequestIdentifier);
			handleInactiveMergeRequest(mergeRequestIdentifier, platformMergeRequest, provider);
			return;
		}

		MergeRequest updatedMergeRequest = provider.convertToMergeRequest(platformMergeRequest);
		LOGGER.debug("Converted platform merge request payload to MergeRequest object: {}",
				() -> JsonUtils.serializeToJSON(updatedMergeRequest)
		);

		// A supported merge request can still be in a state that should not stay in the index. It
		// is removed under the identifier from the converted object, not the one from the job
		// parameters.
		if (updatedMergeRequest.shouldBeRemovedFromIndex()) {
			LOGGER.debug("Removing merge request {} with irrelevant state", mergeRequestIdentifier);
			handleInactiveMergeRequest(updatedMergeRequest.identifier, platformMergeRequest, provider);
			return;
		}

		// Read before reAssociateMergeRequest overwrites the entry, so the stored build state is
		// the one from before this update. schedulePostBuildCompletenessTriggers relies on that
		// earlier state.
		Optional<MergeRequest> storedMergeRequest = fetchMergeRequestFromIndex(mergeRequestIdentifier);

		// We always store the merge request, no matter whether the pipeline has already completed or not as we assume that we were already informed about
		// the merge request before and thus already have an entry in the index. For more info check MergeRequestDiscoveryTriggerBase#processMergeRequestIdentifiers.
		boolean mergeRequestNeedsNewVote = mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest);
		LOGGER.debug("Merge request {} needs new vote: {}", mergeRequestIdentifier, mergeRequestNeedsNewVote);

		// We have to update the CrossRepositoryMergeRequestSourceBranchesIndex here,
		// cause its values must be up-to-date, if the mergeRequestNeedsNewVote flag should be
		// correct for ANY change in a depending repository and not just THIS repository!
		updateCrossRepositoryMergeRequestSourceBranchesIndex(platformMergeRequest, provider);

		// Returns the same source branch as the call just above; it is kept so the live check
		// below can decide whether to schedule the dependent-repository triggers.
		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositoryMergeRequestSourceBranch = updateCrossRepositoryMergeRequestSourceBranchesIndex(
				platformMergeRequest, provider);
		// An empty result means the merge request head has not yet reached live analysis. Voting
		// then waits for a later run, while cross-repository dependants are still scheduled.
		Optional<CommitDescriptor> headCommit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(
				updatedMergeRequest, repositoryRevisionIndex, branchAnalysisStateIndex,
				provider.getCrossRepositorySourceBranch(platformMergeRequest).orElse(null));

		if (headCommit.isEmpty()) {
			if (crossRepositoryMergeRequestSourceBranch.isPresent()) {
				// ATTENTION: This is the code block which makes the magic happen, and potentially starts up to ALL triggers of a project.
				// But this is needed for cross repository merge requests, because only in this (trigger)-process do we know which repository changed
				// when we receive an update for a merge request target branch commit. We can then use ExtractAndScheduleAffectedTriggers
				// to start the triggers for that merge request which are outdated if we include changes of the dependant repositories as well.
				// EXAMPLE: Repository B has a merge request targeting feature/development and Repository A depends on Repository B. Whenever a change happens
				// to the feature/development branch of Repository B, this can change the behaviour of services from Repository A we depend on. Thus, we
				// have to schedule triggers for the merge request as well as for the feature/development branch itself.
				LOGGER.debug("Handling cross-repository merge request. Scheduling additional triggers.");
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(mergeRequestIdentifier.repositoryName, indexLayer);
			}

			LOGGER.debug("Analysis did not reach live analysis, skipping scheduling of annotation trigger.");
			return;
		}

		// If the job is run by post-build completeness trigger, we should not schedule triggers dependent on job completeness, as they've already run
		schedulePostBuildCompletenessTriggers(provider.requiresBuildCompletenessBeforeVoting(),
				storedMergeRequest.orElse(null), updatedMergeRequest);
		scheduleMergeRequestAnnotationTrigger(updatedMergeRequest,
				determineSchedulingCommit(headCommit.get()), mergeRequestNeedsNewVote);
	}

	private CommitDescriptor determineSchedulingCommit(CommitDescriptor mergeRequestHeadCommit) {
		// A scheduling commit set on the job descriptor always takes precedence over the merge
		// request head commit.
		if (jobDescriptor.getSchedulingCommit() != null) {
			// If the merge request trigger is executed by a completeness trigger (e.g. Jenkins or analysis upload), we have to pass down the commit,
			// because the reported build results are potentially not on the target branch but only on internal temporary ones
			return jobDescriptor.getSchedulingCommit();
		}
		return mergeRequestHeadCommit;
	}

	private Optional<MergeRequest> fetchMergeRequestFromIndex(
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {

		Optional<MergeRequest> storedMergeRequest = mergeRequestIndex.getMergeRequest(mergeRequestIdentifier);
		storedMergeRequest.ifPresentOrElse(mr -> LOGGER.debug("Fetched merge request {} from the index: {}",
						() -> mergeRequestIdentifier,
						() -> JsonUtils.serializeToJSON(mr)),
				() -> LOGGER.debug("Merge request {} was not found in the index", mergeRequestIdentifier));
		return storedMergeRequest;
	}

	private void schedulePostBuildCompletenessTriggers(boolean isBuildCompletenessRequired,
													   MergeRequest storedMergeRequest,
													   MergeRequest currentMergeRequest) throws StorageException {
		if (!isBuildCompletenessRequired) {
			LOGGER.debug(
					"Build completeness is not required before voting, skipping scheduling of post build triggers.");
			return;
		}

		// If the stored entry already had a complete build, the post-build triggers were scheduled
		// on that earlier transition. A missing stored entry counts as not yet complete.
		if (storedMergeRequest != null && storedMergeRequest.buildPipelineInfo.isBuildComplete()) {
			LOGGER.debug(
					"Pipelines were already completed before. Assuming that we already processed the merge request and skipping scheduling of post build triggers.");
			return;
		}

		// Every configured post-build completeness trigger is started externally for this project.
		// If none are configured, nothing is scheduled.
		if (currentMergeRequest.buildPipelineInfo.isBuildComplete()) {
			for (String triggerName : triggerIndex.getPostBuildCompletenessAnalysisTriggers()) {
				ISchedulerCommunicator.getInstance()
						.scheduleExternallyStartedTrigger(indexLayer, jobDescriptor.getInternalProjectId(), triggerName);
			}
		}
	}

	private void handleInactiveMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
											@Nullable PlatformSpecificMergeRequest platformMergeRequest,
											Provider provider) throws StorageException {
		mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		// The platform merge request may be null here, so getCrossRepositorySourceBranch must
		// accept null.
		Optional<CrossRepositoryMergeRequestSourceBranch> crossRepositorySourceBranch = provider.getCrossRepositorySourceBranch(
				platformMergeRequest);
		if (crossRepositorySourceBranch.isPresent()) {
			// The dependant repository trigger will automatically find and remove this entry from the CrossRepositoryMergeRequestSourceBranchesIndex
			// in case all corresponding merge requests in the dependant repositories are inactive.
			crossRepoMergeRequestSourceBranchesIndex.storeInactive(crossRepositorySourceBranch.get());
		}
	}

	private Optional<CrossRepositoryMergeRequestSourceBranch> updateCrossRepositoryMergeRequestSourceBranchesIndex(
			PlatformSpecificMergeRequest platformMergeRequest,
			Provider provider) throws StorageException {
		Optional<CrossRepositoryMergeRequestSourceBranch> sourceBranch = provider.getCrossRepositorySourceBranch(
				platformMergeRequest);
		if (sourceBranch.isPresent()) {
			// Marks the source branch as active so that the dependant repositories see the current
			// merge request state.
			this.crossRepoMergeRequestSourceBranchesIndex.updateActive(sourceBranch.get());
		}
		return sourceBranch;
	}

	private void openCrossRepositoryMergeRequestSourceBranchesIndex(
			MergeRequestIdentifier mergeRequestIdentifier) throws ServiceCallException, StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		// A missing connector throws StorageException. A connector without an identifier throws
		// ServiceCallException, which execute() only logs.
		String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(projectStorageSystem,
						mergeRequestIdentifier.repositoryName)
				.map(ConnectorConfiguration::getIdentifier)
				.orElseThrow(() -> new StorageException(
						"Failed to find matching connector for merge request '" + mergeRequestIdentifier + "'."));
		if (connectorIdentifier == null) {
			throw new ServiceCallException(
					"Failed to open cross-repository merge request indexes for merge request '"
							+ mergeRequestIdentifier + "'.");
		}

		// The index name depends on the connector, so each connector keeps its own set of
		// cross-repository source branches.
		this.crossRepoMergeRequestSourceBranchesIndex = projectStorageSystem.openProjectIndex(
				CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * Returns a platform specific implementation of the provider suitable for the repository the trigger will handle
	 */
	protected abstract Provider createMergeRequestProvider(GlobalStorageSystem storageSystem,
														   ProjectStorageSystem projectStorageSystem,
														   String repositoryName)
			throws StorageException, ServiceCallException;

	protected abstract MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> createMergeRequestAnnotationTrigger();

	private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, CommitDescriptor headCommit,
													   boolean mergeRequestNeedsNewVote)
			throws StorageException {
		boolean forceMergeRequestVote = getMergeRequestForceVoteFlagFromJobParameters();
		VotingRecordIndex votingRecordIndex = indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(),
				VotingRecordIndex.class, null);

		// in case we did already received post build trigger, we block for the post build triggers (analysis) to finish, to
		// reduce probability of having multiple analyses of same merge request ongoing
		Optional<VotingRecord> votingRecord = votingRecordIndex.getVotingRecord(headCommit);
		// Without a voting record for this commit, the post-revision analysis has not finished
		// yet, and the vote is left to it. A forced vote skips this wait.
		if (votingRecord.isEmpty() && !forceMergeRequestVote) {
			LOGGER.debug(
					"Post revision triggers for {} did not run yet and no vote was forced, so we wait for analysis to finish instead of scheduling a vote here.",
					headCommit);
			return;
		}

		// Merged merge requests stay in the index but never get a new annotation or vote.
		if (mergeRequest.status == EMergeRequestStatus.MERGED) {
			LOGGER.info("Skipping scheduling of merge request annotation trigger, as the merge request was merged.");
			return;
		}

		MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> annotationTrigger = createMergeRequestAnnotationTrigger();
		InternalProjectId internalProjectId = jobDescriptor.getInternalProjectId();
		// The parameter string tells the annotation trigger whether to vote, as "true" or "false".
		// A forced vote always yields "true", even when no new vote is needed.
		annotationTrigger.init(
				new JobDescriptor(internalProjectId, annotationTrigger.getClass(), headCommit,
						Boolean.toString(mergeRequestNeedsNewVote || forceMergeRequestVote),
						"Pull request trigger for pull request " + mergeRequest.identifier), indexLayer, lockProvider,
				instanceConfiguration, getContext());
		LOGGER.debug("Executing annotation trigger for merge request {} with commit {}.",
				mergeRequest.identifier, headCommit);
		// Runs synchronously in this job rather than being scheduled, so the annotation finishes
		// before this trigger returns.
		annotationTrigger.execute();
	}

	/**
	 * Returns the {@link MergeRequestIdentifier} parsed from the given json parameter
	 */
	private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters()
			throws JsonSerializationException {
		// Unlike the other parameter getters, a parse failure here propagates and aborts execute()
		// before any index is opened.
		return jobDescriptor.getParameterObject(JobParameter.class).identifier();
	}

	@VisibleForTesting
	final public String getJobExtraParameter() {
		try {
			return jobDescriptor.getParameterObject(JobParameter.class).extraParam();
		} catch (JsonSerializationException e) {
			return null;
		}
	}

	/**
	 * A parameter string that cannot be parsed means no forced vote.
	 */
	private boolean getMergeRequestForceVoteFlagFromJobParameters() {
		try {
			return jobDescriptor.getParameterObject(JobParameter.class).forceVote();
		} catch (JsonSerializationException e) {
			return false;
		}
	}

	/**
	 * Extracts the connector configuration for the given repository
	 */
	protected static ConnectorConfiguration extractConnectorConfiguration(ProjectStorageSystem projectStorageSystem,
																		  String repositoryName,
																		  ERepositoryConnector connector)
			throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Connectors of the given type are matched to the repository by their "Repository name"
		// option, ignoring case. If several match, findAny returns any one of them.
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(connector.getReadableName());
		Optional<ConnectorConfiguration> configuration = connectors.stream()
				.filter(connectorConfiguration -> repositoryName
						.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository name")))
				.findAny();
		if (configuration.isEmpty()) {
			// The message lists every repository name that was configured, for example "'a', 'b'".
			// With no connectors of this type it ends in "only found ''".
			throw new StorageException(
					"Failed to extract " + connector.getReadableName() + " connector for repository " +
							repositoryName + ". Tried to find '" + repositoryName +
							"', but only found " + connectors.stream().map(
									connectorConfiguration -> connectorConfiguration.getOptionValue("Repository name"))
							.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	/**
	 * Extracts the credentials for the given repository
	 */
	protected ExternalCredentials extractCredentials(GlobalStorageSystem globalStorageSystem,
													 ProjectStorageSystem projectStorageSystem, String repositoryName,
													 ERepositoryConnector connector)
			throws StorageException {
		ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, repositoryName,
				connector);
		return extractCredentials(configuration, globalStorageSystem);
	}

	/**
	 * Extracts the credentials for the given connector configuration
	 */
	public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
														 GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The connector stores only the account name. The credentials themselves are looked up in
		// the global index, and a missing account or missing credentials both throw
		// StorageException.
		String account = connectorConfiguration.getOptionValue("Account");
		if (account == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}

		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = credentialsIndex.getExternalCredentials(account);
		if (credentials == null) {
			throw new StorageException("Failed to find credentials for account " + account);
		}

		return credentials;
	}

	/**
	 * job is a passed in JSON string that contains the merge request id to analyze
	 */
	public record JobParameter(MergeRequestIdentifier identifier, boolean forceVote, @Nullable String extraParam) {
	}
}
