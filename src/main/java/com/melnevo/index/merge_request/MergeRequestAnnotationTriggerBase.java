package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex.MergeRequestDelta;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.util.ArrayList;
import java.util.List;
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
 * parameter is {@code true}, posts the vote (no added findings: approved) to the platform and records it.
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
		boolean vote = Boolean.parseBoolean(jobDescriptor.getParameter());
		MergeRequestDeltaIndex deltaIndex = indexLayer.openProjectIndex(projectId, MergeRequestDeltaIndex.class, null);
		VotingRecordIndex votingRecordIndex = indexLayer.openProjectIndex(projectId, VotingRecordIndex.class, null);
		for (MergeRequest mergeRequest : indexLayer.openProjectIndex(projectId, MergeRequestIndex.class, null)
				.getAllMergeRequests()) {
			if (!mergeRequest.isOpen() || !headCommit.getBranchName().equals(mergeRequest.getSourceBranch())) {
				continue;
			}
			Set<String> sourceIds = readFindingIds(projectId, HistoryAccessOption.readCommit(headCommit));
			Set<String> targetIds = readFindingIds(projectId,
					HistoryAccessOption.readHead(mergeRequest.getTargetBranch()));
			MergeRequestDelta delta = new MergeRequestDelta(
					sourceIds.stream().filter(id -> !targetIds.contains(id)).sorted().toList(),
					targetIds.stream().filter(id -> !sourceIds.contains(id)).sorted().toList());
			deltaIndex.setDelta(mergeRequest.identifier, delta);
			recordInteractions(projectId, mergeRequest);
			if (!vote) {
				continue;
			}
			VotingRecord record = new VotingRecord(headCommit, delta.addedFindingIds().isEmpty(),
					delta.addedFindingIds().size() + " new findings, " + delta.removedFindingIds().size()
							+ " findings removed");
			try {
				postVote(mergeRequest, record);
				votingRecordIndex.storeVotingRecord(record);
			} catch (ServiceCallException e) {
				LOGGER.atError().withThrowable(e).log("Failed to vote on merge request {}", mergeRequest.identifier);
			}
		}
	}

	private void recordInteractions(InternalProjectId projectId, MergeRequest mergeRequest) throws StorageException {
		UserRecentMergeRequestsIndex recentIndex = indexLayer.openProjectIndex(projectId,
				UserRecentMergeRequestsIndex.class, null);
		UserAliasLookup lookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		List<String> participants = new ArrayList<>(mergeRequest.assignees);
		participants.addAll(mergeRequest.reviewers);
		participants.add(mergeRequest.author);
		for (String participant : participants) {
			if (participant != null && lookup.resolveUser(participant).isPresent()) {
				recentIndex.addInteraction(lookup.resolveUser(participant).get().getUsername(),
						mergeRequest.identifier, System.currentTimeMillis());
			}
		}
	}

	private Set<String> readFindingIds(InternalProjectId projectId, HistoryAccessOption option)
			throws StorageException {
		return indexLayer.openProjectIndex(projectId, TrackedFindingsIndex.class, option).getAllEntries()
				.getSecondList().stream().flatMap(List::stream).map(TrackedFinding::getId)
				.collect(Collectors.toSet());
	}

	/** Posts the vote on the merge request to its platform. */
	protected abstract void postVote(MergeRequest mergeRequest, VotingRecord record)
			throws StorageException, ServiceCallException;
}
