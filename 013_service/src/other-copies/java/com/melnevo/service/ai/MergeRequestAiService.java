package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.ai.merge_request.AiReviewProgress;
import com.melnevo.index.ai.merge_request.AiReviewProgressIndex;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.ai.ccp.AiReviewPosterFactory;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;
import com.melnevo.service.ai.ccp.IAiReviewPoster;
import com.melnevo.service.ai.ccp.MergeRequestAiReviewService;
import com.melnevo.service.ai.review.AiReviewCsvReport;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.conqat.lib.commons.function.PredicateWithException;
import org.conqat.lib.commons.lang.ObjectUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Agentic code review for merge requests (Review Agent driven). */
@Path("api/projects/{project}/ai/merge-request")
@NullMarked
public class MergeRequestAiService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * The id and display name of a Review Agent linked to a project.
	 */
	public record LinkedReviewAgentDto(@JsonProperty String id, @JsonProperty String name) {
	}

	/**
	 * Returns the Review Agents linked to the project, sorted by name. A link whose agent no longer exists is
	 * skipped.
	 */
	@GET
	@Path("review-agents")
	@Operation(summary = "Get Review Agents linked to the project", description = "Returns every Review Agent linked to the project.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<LinkedReviewAgentDto> getLinkedReviewAgents(
			@PathParam("project") PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfig = ObjectUtils.requireNonNullElseThrow(
				ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer()),
				() -> new NotFoundException("Project with ID '" + projectId + "' was not found."));

		ReviewAgentVersionedIndex agents = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<LinkedReviewAgentDto> result = new ArrayList<>();
		for (String agentId : projectConfig.getReviewAgentIds()) {
			ReviewAgent agent = agents.getCurrentReviewAgent(agentId, getGlobalStorageSystem());
			// Links to deleted agents are skipped rather than reported. The result can therefore
			// be empty even when the project lists agent ids.
			if (agent == null) {
				continue;
			}
			result.add(new LinkedReviewAgentDto(agentId, agent.getName()));
		}
		result.sort(Comparator.comparing(LinkedReviewAgentDto::name));
		return result;
	}

	/**
	 * The stored agentic review of a merge request together with the project connector's CCP-posting capabilities,
	 * so the UI can decide whether it may offer a "send to CCP" action. When no review was stored yet,
	 * {@link #review()} is {@code null}.
	 */
	public record StoredAiMergeRequestReview(
			@JsonProperty @Nullable AiMergeRequestReviewDto review,
			@JsonProperty boolean ccpPostingEnabled,
			@JsonProperty boolean ccpPostingBlockedByShadowMode
	) {
	}

	/**
	 * Returns the latest stored agentic review for a merge request.
	 */
	@GET
	@Path("review")
	@Operation(summary = "Get stored agentic review", description = "Returns the latest stored agentic review for the given merge request.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public StoredAiMergeRequestReview getStoredAiMergeRequestReview(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		Optional<AiMergeRequestReviewEntry> entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getLatestReview(mergeRequestId);
		// Posting is offered only when the user has SEND_AI_REVIEWS_TO_CCP and the connector
		// lookup is Ready. The permission is checked first, so the lookup is skipped for users
		// without it.
		boolean ccpPostingEnabled = getPermissions().userHasProjectPermission(EProjectPermission.SEND_AI_REVIEWS_TO_CCP)
				&& AiReviewPosterFactory.lookupForMergeRequest(getIndexLayer(), getGlobalStorageSystem(),
				getInternalProjectId(), mergeRequestId) instanceof AiReviewPosterFactory.Ready;
		// This flag is reported independently of ccpPostingEnabled, so the UI can explain why the
		// action is blocked.
		boolean postingBlockedByShadowMode = isCcpPostingBlockedByShadowMode();
		if (entry.isEmpty()) {
			return new StoredAiMergeRequestReview(null, ccpPostingEnabled, postingBlockedByShadowMode);
		}
		return new StoredAiMergeRequestReview(
				AiMergeRequestReviewDto.fromEntry(entry.get(), resolveAgentDisplayNames(entry.get())),
				ccpPostingEnabled, postingBlockedByShadowMode);
	}

	/**
	 * Whether posting to the CCP is blocked: this is the case if shadow mode is enabled and the feature toggle
	 * that allows the "send to CCP" button in shadow mode is off.
	 */
	private boolean isCcpPostingBlockedByShadowMode() throws StorageException {
		return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem())
				&& !EFeatureToggle.ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE.isEnabled();
	}

	/**
	 * Resolves the current display names of the agents of a review. The names stored with the review reflect the agent
	 * version at review time; rendering the refs instead ties each row to the agent's stable identifier, so renaming an
	 * agent retroactively relabels all of its past reviews (refs whose agent no longer exists fall back to the stored
	 * name).
	 */
	private List<String> resolveAgentDisplayNames(AiMergeRequestReviewEntry entry) throws StorageException {
		ReviewAgentVersionedIndex reviewAgents = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<String> displayNames = new ArrayList<>();
		for (AiMergeRequestReviewEntry.ReviewAgentAttribution agentRef : entry.agentsRun()) {
			// The current agent name wins; the name stored at review time is used only when the
			// agent no longer resolves.
			displayNames.add(Objects.requireNonNullElse(
					reviewAgents.resolveAgentName(agentRef.id(), getGlobalStorageSystem()), agentRef.name()));
		}
		return displayNames;
	}

	/**
	 * Returns the stored agentic reviews for a merge request, newest first, excluding the latest one (which is
	 * returned as the full result by {@link #getStoredAiMergeRequestReview}).
	 */
	@GET
	@Path("review/history")
	@Operation(summary = "Get agentic review history", description = "Returns metadata of past agentic reviews (excluding the latest) for the given merge request, newest first.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<AiReviewHistoryEntryDto> getAiReviewHistory(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		List<AiMergeRequestReviewEntry> allReviews = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewEntries(mergeRequestId);
		// History excludes the latest review, which getStoredAiMergeRequestReview already returns
		// in full. Zero or one stored review therefore yields an empty list. The index is expected
		// to return entries newest first, so index 0 is the latest.
		if (allReviews.size() <= 1) {
			return CollectionUtils.emptyList();
		}
		return allReviews.subList(1, allReviews.size()).stream()
				.map(AiReviewHistoryEntryDto::fromEntry)
				.toList();
	}

	/**
	 * Exports a one-row-per-stored-agentic-review summary of the whole project as CSV, newest review first (see
	 * {@link AiReviewCsvReport} for the columns).
	 */
	@GET
	@Path("reviews/csv")
	@Operation(summary = "Export all agentic reviews as CSV", description = "Returns one CSV row per agentic review stored in the project, newest first: the reviewed merge request with a link to it in Melnevo, who started the review, how many findings it produced in total and per severity and user rating, how long it took, what it cost in total and per review step, and which agents and models ran.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getAllAiReviewsAsCsv() throws StorageException {
		AiReviewCsvReport report = AiReviewCsvReport.forProject(getProjectStorageSystem(), getIndexLayer(),
				getGlobalStorageSystem(), getInternalProjectId());
		return CsvServiceUtils.createCsvResponse("agentic-reviews", report::write);
	}

	/**
	 * The ids of the summary note and the discussions posted when sending an agentic review to the CCP.
	 */
	public record SendToCcpResult(
			@JsonProperty("summaryNoteId") long summaryNoteId,
			@JsonProperty("postedDiscussionIds") List<String> postedDiscussionIds
	) {
	}

	/**
	 * Sends an already-generated agentic review to the merge request on the configured code-collaboration-platform
	 * connector. The posted-comment ids are stored on the review entry, so later slash-command runs clean them up.
	 */
	@POST
	@Path("review/{timestamp}/send-to-ccp")
	@Operation(summary = "Send stored agentic review to the code-collaboration platform", description = "Posts an already-generated agentic review back to the merge request on the CCP (e.g. GitLab) as a summary note plus one inline discussion per review comment. Useful for testing / fallback scenarios where the slash-command flow is not active. The posted comment ids are recorded on the review entry, so a later slash-command run cleans them up like its own. Sending the same review again overwrites the recorded ids — only the comments of the latest send are cleaned up.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.SEND_AI_REVIEWS_TO_CCP)
	public SendToCcpResult sendAiReviewToCcp(
			@Parameter(description = "The timestamp of the review to send.")
			@PathParam("timestamp") long timestamp,
			@Parameter(description = "The ID of the merge request.")
			@QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException, ServiceCallException {
		// This check runs before the connector lookup, so a shadow instance never contacts the
		// platform for this request.
		if (isCcpPostingBlockedByShadowMode()) {
			LOGGER.info("Refusing to post the agentic review of MR {} to the CCP: shadow mode is enabled.",
					mergeRequestId);
			throw new ForbiddenException(
					"Shadow mode is enabled, so this instance does not write to the code collaboration platform."
							+ " Ask your Melnevo administrator to disable 'Shadow Mode' if this instance is meant to post"
							+ " agentic reviews, or to set '" + EFeatureToggle.ENABLE_AI_REVIEW_SEND_TO_CCP_BUTTON_IN_SHADOW_MODE.getId() + "'"
							+ " to allow just this button from a shadow instance.");
		}
		AiReviewPosterFactory.LookupResult lookup = AiReviewPosterFactory
				.lookupForMergeRequest(getIndexLayer(), getGlobalStorageSystem(), getInternalProjectId(),
						mergeRequestId);
		switch (lookup) {
			case AiReviewPosterFactory.Ready ready -> {
				IAiReviewContextlessPoster poster = ready.poster();
				AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
						.getReview(mergeRequestId, timestamp)
						.orElseThrow(() -> new NotFoundException("No agentic review found for timestamp " + timestamp));
				IAiReviewPoster.PostedArtifacts posted = poster.postResult(entry.response(), entry.sourceHead());
				// Persisting the ids runs after posting and must not throw. The comments already
				// exist on the platform, so the response still reports them.
				persistPostedArtifactsBestEffort(mergeRequestId, entry, posted);
				return new SendToCcpResult(posted.summaryNoteId(), posted.postedDiscussionIds());
			}
			case AiReviewPosterFactory.OptInDisabled __ -> throw new ForbiddenException(
					"Posting agentic reviews back to the CCP is disabled for this project's connector."
							+ " Ask your Melnevo administrator to enable 'Enable Agentic Reviews for merge requests'"
							+ " on the connector.");
			case AiReviewPosterFactory.NoMatchingConnector ignored -> throw new NotFoundException(
					"No CCP connector found for repository '" + mergeRequestId.repositoryPath()
							+ "' in this project.");
		}
	}

	/**
	 * Records the comment ids returned by a manual "send to CCP" run on the originating review entry, so a later
	 * slash-command run cleans them up like its own. A failure here must not fail the request — the comments are
	 * already posted to the CCP and are reported back to the caller; they only won't be cleaned up by future
	 * slash-command runs.
	 */
	private void persistPostedArtifactsBestEffort(MergeRequestIdentifier mergeRequestId,
			AiMergeRequestReviewEntry entry, IAiReviewPoster.PostedArtifacts posted) {
		try {
			MergeRequestAiReviewService.updatePostedArtifacts(getIndexLayer(), getInternalProjectId(),
					mergeRequestId, entry, posted.summaryNoteId(), posted.postedDiscussionIds(), posted.commit());
		} catch (StorageException e) {
			LOGGER.warn("Posted review comments on MR {} but couldn't persist their ids; they won't be cleaned up by"
							+ " future slash-command runs. Summary note id: {}, discussion ids: {}.",
					mergeRequestId, posted.summaryNoteId(), posted.postedDiscussionIds(), e);
		}
	}

	/**
	 * Returns a specific stored agentic review by its timestamp.
	 */
	@GET
	@Path("review/{timestamp}")
	@Operation(summary = "Get agentic review by timestamp", description = "Returns a specific stored agentic review identified by its timestamp.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiMergeRequestReviewDto getAiReviewByTimestamp(
			@Parameter(description = "The timestamp of the review.")
			@PathParam("timestamp") long timestamp,
			@Parameter(description = "The ID of the merge request.")
			@QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		AiMergeRequestReviewEntry entry = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReview(mergeRequestId, timestamp)
				.orElseThrow(() -> new NotFoundException("No agentic review found for timestamp " + timestamp));
		return AiMergeRequestReviewDto.fromEntry(entry, resolveAgentDisplayNames(entry));
	}

	/**
	 * The parameters needed to start an agentic review for a merge request.
	 */
	public record MergeRequestReviewRequestParameters(
			@Parameter(description = "The id of the merge request to review.", required = true)
			@JsonProperty String mergeRequestId,
			@Parameter(description = "Ids of the Review Agents to generate the review with. Empty means every agent linked to the project.")
			@JsonProperty List<String> agentIds
	) {
		public MergeRequestReviewRequestParameters {
			// A missing agentIds field becomes an empty list, which means every linked agent.
			agentIds = Objects.requireNonNullElse(agentIds, List.of());
		}
	}

	/**
	 * Triggers an agentic review for a merge request. Returns the id of the asynchronous
	 * job that generates the review; the report can be fetched once the job is done.
	 */
	@POST
	@Path("review/jobs")
	@Operation(summary = "Start agentic review job", description = "Starts an asynchronous agentic review job for the given merge request and returns the job ID. The job runs on the background workers; its status can be polled via the job endpoint.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String startAiReviewJob(
			@Parameter(description = "The merge request to review and the Review Agents to review it with.", required = true)
			@RequestBody(required = true)
			MergeRequestReviewRequestParameters params,
			@Context HttpServletRequest servletRequest)
			throws StorageException, OidcStepUpAuthenticationRequiredException, AiModelResolutionException {
		// Only the agents linked to the project may be used -- cap what a caller can trigger to exactly
		// those, rather than trusting the requested ids.
		List<String> reviewAgentIds = resolveRequestedAgentIds(params.agentIds);

		ReviewAgentVersionedIndex reviewAgents = openGlobalIndex(ReviewAgentVersionedIndex.class);
		// Every selected agent is checked before anything is persisted or scheduled. A single
		// agent without a chat model therefore rejects the whole request, and no job is left
		// behind.
		for (String agentId : reviewAgentIds) {
			verifyChatModelAvailable(EAiTask.MERGE_REQUEST_REVIEW,
					reviewAgents.resolveAgentName(agentId, getGlobalStorageSystem()), servletRequest);
		}

		MergeRequestIdentifier mergeRequestId = MergeRequestIdentifier.fromString(params.mergeRequestId);
		AiReviewJobRun job = new AiReviewJobRun(getUser().getUsername(), extractUserIp(servletRequest),
				DateTimeUtils.getClock().millis(), "Agentic review of merge request " + mergeRequestId,
				mergeRequestId.toString(), reviewAgentIds);
		// Persist the job as scheduled before handing it to the scheduler.
		openProjectIndex(AiReviewJobsIndex.class, null)
				.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED),
						openProjectIndex(AiMergeRequestReviewIndex.class, null));

		JobDescriptor jobDescriptor = JobDescriptor.forMaintenanceProject()
				.withPrivilegedTrigger(AiMergeRequestReviewTrigger.class)
				.withSchedulingReason("Agentic merge request review requested by user '" + getUser().getUsername() + "'.")
				.withParameter(new AiMergeRequestReviewTrigger.JobParameter(getInternalProjectId(), job.getId()))
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), jobDescriptor);

		return job.getId();
	}

	/**
	 * @param agentName the agent's name, passed as task details for the model selection; may be {@code null}
	 */
	private void verifyChatModelAvailable(EAiTask task, @Nullable String agentName, HttpServletRequest servletRequest) {
		if (!hasChatModel(task, agentName, servletRequest)) {
			throw new InternalServerErrorException("No AI chat model is available for merge request reviews (task " + task + ").");
		}
	}

	/**
	 * @param agentName the agent's name, passed as task details for the model selection; may be {@code null}
	 */
	private boolean hasChatModel(EAiTask task, @Nullable String agentName, HttpServletRequest servletRequest) {
		ChatModelParameters parameters = createChatModelParametersBuilder(task, servletRequest)
				.setTaskDetails(agentName).build();
		return aiModelProvider.hasChatModel(parameters);
	}

	/**
	 * Returns whether a chat model is configured for agentic merge request reviews of every Review Agent linked to
	 * the project.
	 */
	@GET
	@Path("review/model-configured")
	@Operation(operationId = "isMergeRequestReviewModelConfigured", summary = "Returns whether a chat model is configured for " +
			"agentic merge request reviews", description = "Returns whether model routing selects a chat model for all of the Review Agents linked to the project. Reviews are only available if so.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiModelConfiguredDto isMergeRequestReviewModelConfigured(
			@PathParam("project") PublicProjectId projectId,
			@Context HttpServletRequest servletRequest)
			throws StorageException {
		List<LinkedReviewAgentDto> linkedAgents = getLinkedReviewAgents(projectId);
		// No linked agent means no review can run, so this reports false. allMatch would otherwise
		// return true for an empty stream.
		if (linkedAgents.isEmpty()) {
			// Without a linked agent, no review can run.
			return new AiModelConfiguredDto(false, EAiTask.MERGE_REQUEST_REVIEW);
		}
		// Every linked agent needs a model, matching the per-agent check done when starting a review.
		boolean configured = linkedAgents.stream()
				.allMatch(agent -> hasChatModel(EAiTask.MERGE_REQUEST_REVIEW, agent.name(), servletRequest));
		return new AiModelConfiguredDto(configured, EAiTask.MERGE_REQUEST_REVIEW);
	}

	/**
	 * The agentic review jobs of a merge request that have not finished yet, regardless of who started them -- including reviews started
	 * from the code collaboration platform -- enriched for UI display with the names of the requested agents and their latest progress.
	 * Jobs to cancel must additionally be authorized via {@link #cancelAiReviewJob}. A job without a progress row yet was started but not
	 * picked up by a worker.
	 */
	@GET
	@Path("review/jobs")
	@Operation(summary = "Get pending agentic review jobs", description = "Returns the agentic review jobs for the given merge request that have not finished yet, oldest first. This includes reviews started by other users and reviews triggered from a code-collaboration platform, so the merge request view can show every review that is currently being generated.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PendingAiReviewJobDto> getPendingAiReviewJobs(
			@Parameter(description = "The ID of the merge request.") @QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		AiReviewProgressIndex progressIndex = openProjectIndex(AiReviewProgressIndex.class, null);
		boolean mayCancelReviewsOfOthers = mayCancelReviewsOfOtherUsers();
		List<PendingAiReviewJobDto> pendingJobs = new ArrayList<>();
		for (AiReviewJobRun job : openProjectIndex(AiReviewJobsIndex.class, null)
				.getUnfinishedJobs(mergeRequestId.toString())) {
			pendingJobs.add(toPendingJobDto(job, progressIndex, mayCancelReviewsOfOthers));
		}
		return pendingJobs;
	}

	private PendingAiReviewJobDto toPendingJobDto(AiReviewJobRun job, AiReviewProgressIndex progressIndex,
												  boolean mayCancelReviewsOfOthers)
			throws StorageException {
		boolean startedByCurrentUser = isStartedByCurrentUser(job);
		return new PendingAiReviewJobDto(job.getId(), job.getAgentIds(), resolvePendingAgentNames(job),
				job.getTriggeredBy(), job.getCcpContext().isPresent(), job.getStartTimestamp(), startedByCurrentUser,
				startedByCurrentUser || mayCancelReviewsOfOthers, progressIndex.getProgress(job.getId()).orElse(null),
				job.getRestartCount());
	}

	/**
	 * Whether this user may cancel the pending reviews of other users, which requires the project EDIT permission.
	 * Own reviews can always be cancelled.
	 */
	private boolean mayCancelReviewsOfOtherUsers() throws StorageException {
		return getPermissions().userHasProjectPermission(EProjectPermission.EDIT);
	}

	/**
	 * Resolves the current display names of the agents a pending review was started with, like
	 * {@link #resolveAgentDisplayNames} does for finished reviews. Refs whose agent no longer exists fall back to the
	 * ref itself.
	 */
	private List<String> resolvePendingAgentNames(AiReviewJobRun job) throws StorageException {
		ReviewAgentVersionedIndex reviewAgents = openGlobalIndex(ReviewAgentVersionedIndex.class);
		List<String> displayNames = new ArrayList<>();
		for (String agentId : job.getAgentIds()) {
			displayNames.add(
					Objects.requireNonNullElse(reviewAgents.resolveAgentName(agentId, getGlobalStorageSystem()),
							agentId));
		}
		return displayNames;
	}

	/**
	 * A pending agentic review job, enriched for UI display: the current names of the requested agents, the latest
	 * observed progress (absent while the job is still waiting for a worker), and the restart count. Capabilities
	 * that follow from the identity are precomputed: {@link #startedByCurrentUser} tells whether it is the user's
	 * own review, and {@link #cancelable} controls whether the cancellation action is offered -- always for own
	 * reviews, otherwise only with the project EDIT permission.
	 */
	public record PendingAiReviewJobDto(
			@JsonProperty String jobId,
			@JsonProperty List<String> agentIds,
			@JsonProperty List<String> agentNames,
			@JsonProperty String triggeredBy,
			@JsonProperty boolean triggeredFromCcp,
			@JsonProperty long startTimestamp,
			@JsonProperty boolean startedByCurrentUser,
			@JsonProperty boolean cancelable,
			@JsonProperty @Nullable AiReviewProgress progress,
			@JsonProperty int restartCount
	) {
	}

	/**
	 * Returns the current state of an agentic review job started by the current user. Once the job is done, the
	 * produced review can be fetched via the review endpoints using the job's review timestamp.
	 */
	@GET
	@Path("review/jobs/{jobId}")
	@Operation(summary = "Get agentic review job", description = "Returns the current state of the given agentic review job. Once the status is DONE, the produced review can be fetched via the review endpoints using the job's review timestamp.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AiReviewJobRun getAiReviewJob(
			@Parameter(description = "The ID of the review job.")
			@PathParam("jobId") String jobId)
			throws StorageException {
		return getOwnJob(jobId);
	}

	/**
	 * Cancels an agentic review job. This is best effort -- a job that already finished cannot be canceled anymore.
	 */
	@DELETE
	@Path("review/jobs/{jobId}")
	@Operation(summary = "Cancel agentic review job", description = "Cancels the given agentic review job. A queued job will not start; a running job stops at the next AI model round trip. Has no effect on already finished jobs. Users may cancel the reviews they started themselves; canceling a review of another user, or one triggered from a code collaboration platform, additionally requires the permission to edit the project.", tags = { "Merge Requests",
			"AI" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void cancelAiReviewJob(
			@Parameter(description = "The ID of the review job.")
			@PathParam("jobId") String jobId)
			throws StorageException {
		AiReviewJobRun jobRun = getCancelableJob(jobId);
		// All job states are listed explicitly, so that a new job state fails compilation here.
		switch (jobRun.getStatus()) {
			case null ->
					throw new IllegalStateException("Agentic review job " + jobId + " has no status. Jobs are always stored with a status, so the stored job data is corrupt.");
			case DONE, FAILED, CANCELED -> {
			}
			// Cancellation only marks the stored job CANCELED. The running worker is expected to
			// observe the status itself. The review index is passed along with the job.
			case SCHEDULED, SETUP, RUNNING ->
					openProjectIndex(AiReviewJobsIndex.class, null)
							.setJob(jobRun.withJobStatus(AsyncServiceJobRun.EJobStatus.CANCELED),
									openProjectIndex(AiMergeRequestReviewIndex.class, null));
		}
	}

	/**
	 * Job status lookup: only jobs started by the current user are accessible; any other job is reported as not
	 * found.
	 */
	private AiReviewJobRun getOwnJob(String jobId) throws StorageException {
		return getAccessibleJob(jobId, this::isStartedByCurrentUser);
	}

	/**
	 * Cancellation is broader than status lookup: own reviews can always be cancelled, another user's (or a
	 * CCP-triggered) review additionally requires the project EDIT permission.
	 */
	private AiReviewJobRun getCancelableJob(String jobId) throws StorageException {
		return getAccessibleJob(jobId, job -> isStartedByCurrentUser(job) || mayCancelReviewsOfOtherUsers());
	}

	private AiReviewJobRun getAccessibleJob(String jobId,
											PredicateWithException<AiReviewJobRun, StorageException> accessible)
			throws StorageException {
		AiReviewJobRun job = openProjectIndex(AiReviewJobsIndex.class, null).getJob(jobId);
		if (job == null || !accessible.test(job)) {
			throw new NotFoundException("No agentic review job with ID " + jobId);
		}
		return job;
	}

	/**
	 * A job counts as the user's own if they started it on the platform or -- for jobs triggered via a merge
	 * request comment -- they are the comment's author, resolved to the Melnevo user via the user aliases.
	 */
	private boolean isStartedByCurrentUser(AiReviewJobRun job) throws StorageException {
		String currentUsername = getUser().getUsername();
		// Direct starters match by username first; the alias lookup only runs for CCP-triggered
		// jobs.
		if (job.getUsername().equals(currentUsername)) {
			return true;
		}
		Optional<AiReviewJobRun.CcpTriggerContext> ccpContext = job.getCcpContext();
		if (ccpContext.isEmpty()) {
			return false;
		}
		// Resolve the stored comment author identifier to a user (ok if it can't be mapped to anyone).
		Optional<User> commentAuthor = UserAliasLookup.createInstance(getGlobalStorageSystem())
				.resolveUser(ccpContext.get().noteAuthorUsername());
		return commentAuthor.isPresent() && commentAuthor.get().getUsername().equals(currentUsername);
	}

	/**
	 * Merge request reviews are only offered for the agents linked to the project, so validate an explicitly
	 * requested subset against that set. An empty request means every linked agent. The result is normalized
	 * (deduplicated and sorted).
	 */
	private List<String> resolveRequestedAgentIds(List<String> requestedAgentIds) throws StorageException {
		ProjectConfiguration projectConfig = ObjectUtils
				.requireNonNullElseThrow(ProjectUtils.retrieveProjectConfig(getInternalProjectId(), getIndexLayer()),
						() -> new NotFoundException(
								"Project '" + getInternalProjectId() + "' was not found."));
		Set<String> linkedAgentIds = projectConfig.getReviewAgentIds();
		if (requestedAgentIds.isEmpty()) {
			if (linkedAgentIds.isEmpty()) {
				throw new NotFoundException("No Review Agent is linked to this project.");
			}
			// An empty request expands to all linked agents, sorted. With no linked agents the
			// request is rejected rather than starting a review that would run nothing.
			return linkedAgentIds.stream().sorted().toList();
		}
		for (String requestedAgentId : requestedAgentIds) {
			// Any single unlinked id fails the whole request. The caller can't start a review with
			// agents outside the project's link set.
			if (!linkedAgentIds.contains(requestedAgentId)) {
				throw new NotFoundException(
						"Review Agent with id '" + requestedAgentId + "' is not linked to this project.");
			}
		}
		// Duplicates are removed and ids are sorted, so ["b","a","b"] becomes ["a","b"]. Equal
		// selections then yield equal job parameters.
		return requestedAgentIds.stream().distinct().sorted().toList();
	}

	// --- Ratings of agentic reviews ---

	/**
	 * Gets the ratings of all the comments in an agentic review.
	 * Returns a map from comment ID to the rating value.
	 */
	@GET
	@Path("review/{reviewId}/ratings")
	@Operation(summary = "Get agentic review comment ratings", description = "Gets the ratings of all comments in an agentic review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, EAiReviewFindingRating> getAiReviewFindingRatings(
			@Parameter(description = "The ID of the review.")
			@PathParam("reviewId") String reviewId)
			throws StorageException {
		// Ratings are per user: only the caller's own ratings are returned, keyed by comment id.
		return openProjectIndex(AiReviewFindingRatingIndex.class, null)
				.getRatings(reviewId, getUser().getUsername());
	}

	/**
	 * Request body for setting a rating for a review comment.
	 */
	@NullMarked
	public record AiReviewFindingRatingRequest(@JsonProperty EAiReviewFindingRating rating) {
	}

	/**
	 * Sets the rating for a comment within an agentic review.
	 */
	@PUT
	@Path("review/{reviewId}/comments/{commentId}/rating")
	@Operation(summary = "Set agentic review comment rating", description = "Sets the rating for a comment within an agentic review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void setAiReviewFindingRating(
			@Parameter(description = "The ID of the review.")
			@PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the review comment.")
			@PathParam("commentId") String commentId,
			@Parameter(description = "The ID of the merge request.")
			@QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId,
			@RequestBody(required = true)
			AiReviewFindingRatingRequest body)
			throws StorageException {
		String username = getUser().getUsername();
		// The existence check runs before the write, so a rating for an unknown review or comment
		// leaves the index unchanged.
		verifyReviewAndCommentExist(mergeRequestId, reviewId, commentId);
		openProjectIndex(AiReviewFindingRatingIndex.class, null)
				.setRating(new AiReviewFindingRatingIndex.AiReviewFindingRating(reviewId, username, commentId, body.rating));
	}

	/**
	 * Clears the rating for a comment within an agentic review.
	 */
	@DELETE
	@Path("review/{reviewId}/comments/{commentId}/rating")
	@Operation(summary = "Clear agentic review comment rating", description = "Clears the user's rating for a comment within an agentic review.", tags = "Merge Requests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void deleteAiReviewFindingRating(
			@Parameter(description = "The ID of the review.")
			@PathParam("reviewId") String reviewId,
			@Parameter(description = "The ID of the review comment.")
			@PathParam("commentId") String commentId,
			@Parameter(description = "The ID of the merge request.")
			@QueryParam("merge-request-id") MergeRequestIdentifier mergeRequestId)
			throws StorageException {
		String username = getUser().getUsername();
		verifyReviewAndCommentExist(mergeRequestId, reviewId, commentId);
		openProjectIndex(AiReviewFindingRatingIndex.class, null)
				.removeRating(
						new AiReviewFindingRatingIndex.AiReviewFindingRatingIdentifier(reviewId, username, commentId));
	}

	private void verifyReviewAndCommentExist(MergeRequestIdentifier mergeRequestId, String reviewId, String commentId)
			throws StorageException {
		AiReviewResponse response = openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.getReviewByResponseId(mergeRequestId, reviewId)
				.map(AiMergeRequestReviewEntry::response)
				.orElseThrow(() -> new NotFoundException("No agentic review with ID " + reviewId));
		// The rating endpoints check that the comment id exists in the stored findings, so ratings
		// can't be recorded for unknown comments.
		boolean commentExists = response.findings().stream().anyMatch(f -> f.id().equals(commentId));
		if (!commentExists) {
			throw new NotFoundException("No review comment with ID " + commentId + " in review " + reviewId);
		}
	}

}
