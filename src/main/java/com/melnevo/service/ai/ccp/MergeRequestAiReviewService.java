package com.melnevo.service.ai.ccp;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewIndex;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.ai.merge_request.AiReviewJobsIndex;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.ai.AiMergeRequestReviewTrigger;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Generic CCP-side AI-review logic shared by all code collaboration platform connectors: scheduling
 * of agentic reviews via Melnevo's job infrastructure, deduplication against in-flight reviews, and
 * all persistence of trigger artifacts and posted references in the {@link AiMergeRequestReviewIndex}.
 */
@ApplicationScoped
@NullMarked
public class MergeRequestAiReviewService {

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Schedules a new agentic AI review for the given merge request, deduplicating against any
	 * still-unfinished AI-review job for the same merge request and stamping platform-originated
	 * trigger artifacts onto the queued job run.
	 */
	public AiReviewSchedulingOutcome scheduleCcpTriggeredReview(IndexLayer indexLayer,
			InternalProjectId projectId, MergeRequestIdentifier mergeRequestId, String platformId,
			AiReviewJobRun.CcpTriggerContext ccpContext)
			throws StorageException, ServiceCallException, AiReviewNotConfiguredException {
		// Job state for this merge request lives in the project's jobs index, so both the
		// in-flight lookup and the new SCHEDULED record must go to the same project index.
		AiReviewJobsIndex jobsIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiReviewJobsIndex.class, null);

		// Deduplication runs before any agent or model resolution, so a repeated trigger comment
		// on a merge request whose review is already queued or running returns the existing job
		// even if the configuration has since become invalid.
		Optional<AiReviewSchedulingOutcome> deduplicated = deduplicateAgainstInFlightReview(jobsIndex,
				mergeRequestId);
		if (deduplicated.isPresent()) {
			return deduplicated.get();
		}

		// Throws AiReviewNotConfiguredException when no linked agent resolves, so nothing is
		// written to the jobs index for an unconfigured project.
		List<ReviewAgent> reviewAgents = resolveReviewAgents(indexLayer, projectId);
		// Every agent must be checked before anything is persisted: one unroutable agent aborts
		// the whole request rather than scheduling a review that would fail partway.
		verifyEveryAgentIsRoutable(indexLayer.resolveToPrimaryPublicProjectId(projectId), reviewAgents);

		// The trigger is recorded as platform id and note author joined by a colon, for example
		// "gitlab:alice" for platform "gitlab" and author "alice".
		AiReviewJobRun job = new AiReviewJobRun(platformId + ":" + ccpContext.noteAuthorUsername(), null,
				DateTimeUtils.getClock().millis(),
				"Agentic review of merge request " + mergeRequestId + " (triggered via " + platformId
						+ " comment)", mergeRequestId.toString(),
				reviewAgents.stream().map(ReviewAgent::getId).toList(), ccpContext);
		// The job is stored as SCHEDULED before the background job is handed to the scheduler, so
		// the trigger, which receives only the job id, can find the stored run, and a concurrent
		// trigger comment is deduplicated against it.
		jobsIndex.setJob(job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED));
		scheduleBackgroundJob(indexLayer, projectId, job, platformId, ccpContext);
		return new AiReviewSchedulingOutcome.Scheduled(job.getId());
	}

	private static Optional<AiReviewSchedulingOutcome> deduplicateAgainstInFlightReview(AiReviewJobsIndex jobsIndex,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Merge requests are matched by their string form, which must equal the one stored as the
		// job's merge request in scheduleCcpTriggeredReview.
		Optional<AiReviewJobRun> inFlightJob = jobsIndex.findUnfinishedCcpReviewJob(mergeRequestIdentifier.toString());
		if (inFlightJob.isEmpty()) {
			return Optional.empty();
		}
		// Jobs found here were written with a CCP trigger context, so a missing context means
		// inconsistent stored data and fails loudly instead of being treated as not in flight.
		AiReviewJobRun.CcpTriggerContext inFlightContext = inFlightJob.get().getCcpContext().orElseThrow(() -> new IllegalStateException("Unfinished CCP-triggered review job '" + inFlightJob.get().getId() + "' unexpectedly has no CCP trigger context."));
		return Optional.of(new AiReviewSchedulingOutcome.DeduplicatedAgainstInFlight(inFlightJob.get().getId(),
				inFlightContext.triggerNoteId()));
	}

	private void verifyEveryAgentIsRoutable(PublicProjectId publicProjectId, List<ReviewAgent> reviewAgents)
			throws AiReviewNotConfiguredException {
		for (ReviewAgent reviewAgent : reviewAgents) {
			// The agent name is passed as task details, so model routing can differ per agent and
			// each agent is checked separately.
			verifyChatModelConfigured(publicProjectId, EAiTask.MERGE_REQUEST_REVIEW, reviewAgent.getName());
		}
	}

	private static void scheduleBackgroundJob(IndexLayer indexLayer, InternalProjectId internalProjectId,
			AiReviewJobRun job, String platformId, AiReviewJobRun.CcpTriggerContext ccpContext)
			throws StorageException {
		// Only the project id and job id go into the job parameter; everything else the trigger
		// needs must already be in the stored job run.
		JobDescriptor jobDescriptor = JobDescriptor.forMaintenanceProject() //
				.withPrivilegedTrigger(AiMergeRequestReviewTrigger.class) //
				.withSchedulingReason(
						"Agentic merge request review requested via " + platformId + " comment by '" + ccpContext
								.noteAuthorUsername() + "'.") //
				.withParameter(new AiMergeRequestReviewTrigger.JobParameter(internalProjectId, job.getId())) //
				.build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, jobDescriptor);
	}

	private void verifyChatModelConfigured(PublicProjectId publicProjectId, EAiTask task, @Nullable String taskDetails)
			throws AiReviewNotConfiguredException {
		// The parameters match what the review itself requests, including JSON output, so a model
		// found here is one the review can actually use.
		ChatModelParameters parameters = ChatModelParameters.builder(task) //
				.setProject(publicProjectId.toString()) //
				.setTaskDetails(taskDetails) //
				.enableJsonOutput() //
				.build();
		try {
			// An empty result means no model is configured and is reported the same way as a
			// resolution failure.
			if (aiModelProvider.getStreamingChatModel(parameters).isEmpty()) {
				throw new AiReviewNotConfiguredException(
						"No AI chat model is configured on this Melnevo server for the task " + task + ".");
			}
		} catch (OidcStepUpAuthenticationRequiredException e) {
			throw new AiReviewNotConfiguredException(
					"The configured AI provider requires interactive authentication, which is not possible for "
							+ "reviews triggered from the code collaboration platform.", e);
		} catch (AiModelResolutionException e) {
			throw new AiReviewNotConfiguredException(
					"No AI chat model is configured on this Melnevo server for the task " + task + ".", e);
		}
	}

	/**
	 * Stores the given review entry with the CCP-provided trigger artifacts (trigger comment id,
	 * acknowledge reaction id) attached and no posted artifacts yet.
	 */
	public static AiMergeRequestReviewEntry attachTriggerArtifacts(IndexLayer indexLayer,
			InternalProjectId projectId, MergeRequestIdentifier mergeRequestId,
			AiMergeRequestReviewEntry baseEntry, long triggerCommentId, long ackReactionId)
			throws StorageException {
		// The summary note id starts at 0 and the posted discussion list empty;
		// updatePostedArtifacts later fills them in by storing the entry again.
		AiMergeRequestReviewEntry entryWithTrigger = new AiMergeRequestReviewEntry(baseEntry.response(),
				baseEntry.startTimestamp(), baseEntry.endTimestamp(), baseEntry.sourceHead(), triggerCommentId,
				ackReactionId, 0L, List.of(), baseEntry.triggeredBy(),
				baseEntry.agentsRun(), baseEntry.failedAgentNames(), baseEntry.stepCosts());
		AiMergeRequestReviewIndex reviewIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null);
		// The entry with trigger artifacts is returned so the caller can pass it to
		// updatePostedArtifacts without reading it back.
		reviewIndex.addReview(mergeRequestId, entryWithTrigger);
		return entryWithTrigger;
	}

	/**
	 * Stores the given review entry again with the ids of the summary note and the discussions that
	 * were posted to the platform.
	 */
	public static void updatePostedArtifacts(IndexLayer indexLayer, InternalProjectId projectId,
			MergeRequestIdentifier mergeRequestId, AiMergeRequestReviewEntry existing, long summaryNoteId,
			List<String> postedDiscussionIds) throws StorageException {
		// Trigger comment and acknowledge reaction ids are carried over from the existing entry,
		// so only the posted artifacts change.
		AiMergeRequestReviewEntry updated = new AiMergeRequestReviewEntry(existing.response(),
				existing.startTimestamp(), existing.endTimestamp(), existing.sourceHead(), existing.triggerCommentId(),
				existing.ackReactionId(), summaryNoteId, List.copyOf(postedDiscussionIds), existing.triggeredBy(),
				existing.agentsRun(), existing.failedAgentNames(), existing.stepCosts());
		AiMergeRequestReviewIndex reviewIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null);
		// The entry is stored again with addReview; the previously stored entry is not touched
		// here.
		reviewIndex.addReview(mergeRequestId, updated);
	}

	/**
	 * Resolves every Review Agent linked to the project to its <i>current</i> versioned revision,
	 * ordered by name. Fails with {@link AiReviewNotConfiguredException} if the project has no
	 * resolvable Review Agent.
	 */
	private static List<ReviewAgent> resolveReviewAgents(IndexLayer indexLayer, InternalProjectId internalProjectId)
			throws StorageException, AiReviewNotConfiguredException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(internalProjectId, indexLayer);
		if (projectConfiguration == null) {
			throw new IllegalStateException(
					"Project " + internalProjectId + " has no configuration available.");
		}
		ReviewAgentVersionedIndex reviewAgentIndex = indexLayer.openGlobalIndex(ReviewAgentVersionedIndex.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		List<ReviewAgent> reviewAgents = new ArrayList<>();
		for (String reviewAgentId : projectConfiguration.getReviewAgentIds()) {
			ReviewAgent reviewAgent = reviewAgentIndex.getCurrentReviewAgent(reviewAgentId, globalStorageSystem);
			// Agent ids with no current revision are skipped silently; only an empty result is an
			// error.
			if (reviewAgent != null) {
				reviewAgents.add(reviewAgent);
			}
		}
		if (reviewAgents.isEmpty()) {
			throw new AiReviewNotConfiguredException(
					"No Review Agent is linked to this Melnevo project, so there is nothing to review with.");
		}
		// Sorting by name gives a deterministic agent order in the stored job, independent of the
		// order of ids in the project configuration.
		return reviewAgents.stream() //
				.sorted(Comparator.comparing(NamedConfigurableObjectBase::getName)) //
				.toList();
	}

	/**
	 * Result of the scheduling step.
	 */
	public sealed interface AiReviewSchedulingOutcome {
		/** A new AI review job has been scheduled. */
		record Scheduled(String jobId) implements AiReviewSchedulingOutcome {}

		/**
		 * An AI review for this merge request is already queued or running. No new job was created.
		 *
		 * @param inFlightTriggerNoteId the trigger note of the in-flight review.
		 */
		record DeduplicatedAgainstInFlight(String inFlightJobId, long inFlightTriggerNoteId)
				implements AiReviewSchedulingOutcome {}
	}

	/**
	 * Thrown when an agentic review cannot run because no AI chat model is usable for the
	 * merge-request-review task or no Review Agent is linked to the project.
	 */
	public static final class AiReviewNotConfiguredException extends Exception {

		private static final long serialVersionUID = 1L;

		public AiReviewNotConfiguredException(String message) {
			super(message);
		}

		public AiReviewNotConfiguredException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
