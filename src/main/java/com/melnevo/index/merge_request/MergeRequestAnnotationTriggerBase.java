package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.trigger.ITrigger;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.SchedulingHelper;
import com.melnevo.core.user.User;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex.MergeRequestDelta;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Annotates the open merge requests whose source branch the job's scheduling commit (the analysed head) belongs to:
 * stores their findings delta (the findings at the head that the target branch's head lacks, and vice versa) as a
 * recent interaction of their author, assignees and reviewers who are users of the server and, if the job's
 * parameter is {@code true}, posts the vote (no added findings: approved) to the platform and records it; a voting
 * job records the commit even if it voted on no merge request (approval {@code null}). After the checks of each
 * commit, the configured annotation triggers vote on it ({@link ScheduleMergeRequestAnnotation}): the post-revision
 * analysis whose voting record {@link MergeRequestUpdateTriggerBase} waits for.
 *
 * @param <PlatformSpecificMergeRequest> the merge request type of the platform
 * @param <PlatformSpecificBuildJob>     the build job type of the platform
 */
public abstract class MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest, PlatformSpecificBuildJob>
		extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		CommitDescriptor headCommit = jobDescriptor.getSchedulingCommit();
		// Any parameter other than "true" (ignoring case), including null, only stores deltas and
		// interactions and posts no vote.
		boolean vote = Boolean.parseBoolean(jobDescriptor.getParameter());
		MergeRequestDeltaIndex deltaIndex = indexLayer.openProjectIndex(projectId, MergeRequestDeltaIndex.class, null);
		VotingRecordIndex votingRecordIndex = indexLayer.openProjectIndex(projectId, VotingRecordIndex.class, null);
		// A merge request whose source branch is null never matches.
		List<MergeRequest> mergeRequests = indexLayer.openProjectIndex(projectId, MergeRequestIndex.class, null)
				.getAllMergeRequests().stream().filter(mergeRequest -> mergeRequest.isOpen()
						&& headCommit.getBranchName().equals(mergeRequest.getSourceBranch()))
				.toList();
		// read once for all merge requests of the branch, and not at all without one
		Set<String> sourceIds = mergeRequests.isEmpty() ? Set.of()
				: readFindingIds(projectId, HistoryAccessOption.readCommit(headCommit));
		for (MergeRequest mergeRequest : mergeRequests) {
			// Read once per merge request, since merge requests of one branch can target different
			// branches.
			Set<String> targetIds = readFindingIds(projectId,
					HistoryAccessOption.readHead(mergeRequest.getTargetBranch()));
			// Example: source {a, b, c} and target {b, d} give added [a, c] and removed [d].
			// Sorting keeps the stored lists stable across runs.
			MergeRequestDelta delta = new MergeRequestDelta(
					sourceIds.stream().filter(id -> !targetIds.contains(id)).sorted().toList(),
					targetIds.stream().filter(id -> !sourceIds.contains(id)).sorted().toList());
			deltaIndex.setDelta(mergeRequest.identifier, delta);
			recordInteractions(projectId, mergeRequest);
			if (!vote) {
				continue;
			}
			// Approved only when no findings are added; the message reads, for example, "2 new
			// findings, 1 findings removed".
			VotingRecord record = new VotingRecord(headCommit, delta.addedFindingIds().isEmpty(),
					delta.addedFindingIds().size() + " new findings, " + delta.removedFindingIds().size()
							+ " findings removed");
			// A failed post skips storing the record and moves on to the next merge request; a
			// StorageException still aborts the job.
			try {
				postVote(mergeRequest, record);
				votingRecordIndex.storeVotingRecord(record);
			} catch (ServiceCallException e) {
				LOGGER.atError().withThrowable(e).log("Failed to vote on merge request {}", mergeRequest.identifier);
			}
		}
		// Any vote already stored for the commit suppresses this placeholder record.
		if (vote && votingRecordIndex.getVotingRecord(headCommit).isEmpty()) {
			// marks the commit as analysed, so that merge requests updated later vote on it
			votingRecordIndex.storeVotingRecord(new VotingRecord(headCommit, null, "No merge request voted on"));
		}
	}

	/**
	 * Someone listed as both assignee and reviewer gets the interaction added twice. A null author
	 * and names that resolve to no user are skipped.
	 */
	private void recordInteractions(InternalProjectId projectId, MergeRequest mergeRequest) throws StorageException {
		UserRecentMergeRequestsIndex recentIndex = indexLayer.openProjectIndex(projectId,
				UserRecentMergeRequestsIndex.class, null);
		UserAliasLookup lookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		List<String> participants = new ArrayList<>(mergeRequest.assignees);
		participants.addAll(mergeRequest.reviewers);
		participants.add(mergeRequest.author);
		for (String participant : participants) {
			Optional<User> user = participant == null ? Optional.empty() : lookup.resolveUser(participant);
			if (user.isPresent()) {
				recentIndex.addInteraction(user.get().getUsername(), mergeRequest.identifier,
						System.currentTimeMillis());
			}
		}
	}

	/**
	 * Collects the ids of all tracked findings across all entries at the given history point;
	 * duplicate ids collapse in the set.
	 */
	private Set<String> readFindingIds(InternalProjectId projectId, HistoryAccessOption option)
			throws StorageException {
		return indexLayer.openProjectIndex(projectId, TrackedFindingsIndex.class, option).getAllEntries()
				.getSecondList().stream().flatMap(List::stream).map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	/** Posts the vote on the merge request to its platform. */
	protected abstract void postVote(MergeRequest mergeRequest, VotingRecord record)
			throws StorageException, ServiceCallException;

	/**
	 * Schedules a voting job at the analysed commit for each class of the project's configured annotation triggers
	 * (once for several connectors of one platform). Being privileged, the job runs once the commit's other jobs are
	 * done.
	 *
	 * @param commit the analysed commit
	 */
	public record ScheduleMergeRequestAnnotation(CommitDescriptor commit) implements IPostTriggerAction {

		@Override
		public void apply(SchedulingHelper schedulingHelper, ScheduledJob finishedJob) {
			// Tracks class names, so several configured triggers of one class schedule only one
			// job.
			Set<String> classes = new HashSet<>();
			for (Map.Entry<TriggerId<?>, ITrigger> trigger : schedulingHelper.getTriggerCache().getConfiguredTriggers()
					.entrySet()) {
				if (trigger.getValue() instanceof MergeRequestAnnotationTriggerBase
						&& classes.add(trigger.getKey().getTriggerClassName())) {
					// The parameter "true" makes the job vote. The new job carries the finished
					// job's rollback id.
					schedulingHelper.scheduleJob(new JobDescriptor(schedulingHelper.getInternalProjectId(),
							trigger.getKey(), commit, "true", "Post-revision analysis after " + finishedJob.getJob())
							.withRollbackId(finishedJob.getJob().getRollbackId()));
				}
			}
		}
	}
}
