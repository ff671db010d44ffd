/*
 * Serves read-only status endpoints for a project's external analysis uploads. They list
 * partitions, list the uploads of one partition, and show the details of one upload commit. They
 * also collect upload statuses per partition along the commit history between a baseline timestamp
 * and an end commit. Status data comes from the status index, read under its lock. The deletion
 * index makes commits marked for deletion appear as DELETING: in the upload list this replaces
 * their status, and in the commit details it is appended as a final processing step.
 */
package com.melnevo.service.external.status;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisCommitStatus;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.ParentedCommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.hist.HistoryAccessOption;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.PairList;

/**
 * Service for querying the processing status of external analysis uploads.
 */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/**
	 * Filled by collectDeletionInfos and read by getCommitStatusWithDeletion, so within
	 * getExternalAnalysisStatusUploads the first must run before the second.
	 */
	private Set<CommitDescriptor> commitsMarkedForDeletion;

	/** Returns the external upload partitions of the project. */
	@GET
	@Path("partitions")
	@Operation(
			summary = "Get partitions",
			description = "Returns the list of external upload partitions in this project.",
			tags = { "External Analysis" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ExternalAnalysisPartitionInfo> getExternalAnalysisStatusPartitions() throws StorageException {
		// Partition infos come straight from the status index, read under its lock.
		return openProjectIndex(ExternalAnalysisStatusIndex.class, null).computeWithLock(
				ExternalAnalysisStatusIndex.LockedIndexAccess::getPartitionInfos);
	}

	/**
	 * Needs both EXTERNAL_UPLOADS and VIEW. It reads the partition's commits under the lock, makes
	 * one deletion lookup for all of them, maps each commit to its status, and returns the list in
	 * reverse index order.
	 */
	@GET
	@Path("partitions/{partition}")
	@Operation(
			summary = "Get uploads",
			description = "Returns the uploads for a given partition.",
			tags = { "External Analysis" }
	)
	@RequiresProjectPermission({ EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW })
	public List<ExternalAnalysisCommitStatus> getExternalAnalysisStatusUploads(
			@PathParam("partition") String partition) throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();

		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition =
				statusIndex.computeWithLock(
						locked -> locked.getCommitsForPartition(partition));

		// One batched deletion lookup for the whole partition replaces a separate index access per
		// commit, and it has to come before the forEach that reads the resulting set.
		collectDeletionInfos(commitsForPartition.getFirstList());

		commitsForPartition.forEach((commit, status) ->
				result.add(
						getCommitStatusWithDeletion(commit, status) // uses status 'DELETING' if an upload is marked for deletion
				)
		);

		return CollectionUtils.reverse(result);
	}

	/**
	 * Overwrites the shared field on every call, so the set holds only the commits of the latest
	 * partition request.
	 */
	private void collectDeletionInfos(List<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		// collect all IDs of deleted uploads to check in the next step if an upload was marked for deletion and avoid multiple index accesses
		commitsMarkedForDeletion = deletionIndex.findCommitsMarkedForDeletion(commits);
	}

	private ExternalAnalysisCommitStatus getCommitStatusWithDeletion(CommitDescriptor commit,
																	 ExternalAnalysisShortStatusInfo status) {
		if (commitsMarkedForDeletion.contains(commit)) {
			// Copies every field of the short status but replaces its processing status with
			// DELETING.
			return new ExternalAnalysisCommitStatus(commit, status.hasErrors(), status.getMessage(),
					EExternalAnalysisProcessingStatus.DELETING, status.isUpload(),
					status.getUploadTimestamp(), status.isStoredExternally());
		} else {
			return new ExternalAnalysisCommitStatus(commit, status);
		}
	}

	/**
	 * Looks up the full status of one resolved commit and answers 404 if the index has none. It
	 * then adds any report archive infos and appends a DELETING step if the commit is marked for
	 * deletion.
	 */
	@GET
	@Path("commits/{commit}")
	@Operation(
			summary = "Get upload commit details",
			description = "Returns the details for a given upload commit.",
			tags = { "External Analysis" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(
			@PathParam("commit") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		CommitDescriptor commit = resolve(unresolvedCommit);
		ExternalAnalysisStatusInfo status = openProjectIndex(ExternalAnalysisStatusIndex.class, null)
				.computeWithLock(index -> index.getStatus(commit));
		if (status == null) {
			throw new NotFoundException();
		}

		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(ExternalAnalysisReportArchiveIndex.class,
				null);
		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);

		// Archive infos are added only when the index returns a list; a null result leaves the
		// status as it is.
		if (reportArchiveInfos != null) {
			status.addReportArchiveInfos(reportArchiveInfos);
		}

		// This runs after the archive infos so that DELETING stays the last processing step.
		addDeletionStepIfExists(status);

		return status;
	}

	@GET
	@Path("commit-infos")
	@Operation(
			summary = "Get all external analysis upload commits for the specified timeframe and partitions",
			description = "Returns status infos for all external analysis upload commits in the given partitions which "
					+ "occurred in the given timeframe. The relevant commits are collected by going back from the "
					+ "given end commit through all of its predecessors until the given baseline timestamp is reached.",
			tags = { "Tests" }
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisCommitInfos(
			@QueryParam("baseline") @Parameter(description = "Baseline commit. We only use this for the timestamp. Only upload commits after this timestamp will be considered.") UnresolvedCommitDescriptor startCommit,
			@QueryParam("end") @Parameter(description = "End commit. Only upload commits which are reachable via predecessors of this commit will be considered") UnresolvedCommitDescriptor endCommit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.") List<String> partitions,
			@QueryParam("all-partitions") @Parameter(description = "If this is true, all available test coverage partitions are considered.") boolean allPartitions)
			throws StorageException {
		// Only the baseline's timestamp is used; the end commit bounds the history walk back
		// through predecessors.
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit,
				() -> getProjectStorageSystem());
		long resolvedStartTimestamp = UnresolvedCommitDescriptorUtils.resolve(startCommit,
				() -> getProjectStorageSystem()).getTimestamp();
		// The baseline doc counts only uploads after its timestamp, so equal timestamps would
		// exclude the end commit's own time. For a non-head end at 1000 with a baseline at 1000,
		// the start becomes 999, which admits commits at 1000.
		if (resolvedStartTimestamp == resolvedEndCommit.getTimestamp()) {
			if (resolvedEndCommit.isHeadCommit()) {
				// A head commit's timestamp may not belong to an actual commit, so the start is
				// set just below the first actual commit before or at the end. If there is none,
				// the start stays unchanged.
				Optional<CommitDescriptor> firstActualCommitBeforeOrAtEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
						resolvedEndCommit, 1L);
				if (firstActualCommitBeforeOrAtEnd.isPresent()) {
					resolvedStartTimestamp = firstActualCommitBeforeOrAtEnd.get().getTimestamp() - 1;
				}
			} else {
				resolvedStartTimestamp--;
			}
		}
		List<ParentedCommitDescriptor> commitHistory = commitDescriptorIndex.getCommitHistory(resolvedEndCommit,
				resolvedStartTimestamp);
		// Partitions come from the query parameter unless all-partitions is set.
		List<String> resolvedPartitions = getResolvedPartitions(partitions, allPartitions, resolvedEndCommit);
		return openProjectIndex(ExternalAnalysisStatusIndex.class, null).computeWithLock(
				index -> index.getExternalAnalysisUploadsPerPartition(resolvedPartitions, commitHistory));
	}

	private List<String> getResolvedPartitions(List<String> partitions, boolean allPartitions,
											   CommitDescriptor resolvedEndCommit) throws StorageException {
		// Without all-partitions, the given list is passed on as it is.
		if (!allPartitions) {
			return partitions;
		}

		// Reading at the end commit gives the partitions known as of that commit.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readCommit(resolvedEndCommit));

		return methodLastTestedIndex.getPartitions();
	}

	private void addDeletionStepIfExists(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		boolean isCommitMarkedForDeletion = deletionIndex.isCommitMarkedForDeletion(statusInfo.getCommit());

		// status 'DELETING' is added as the last processing step
		if (isCommitMarkedForDeletion) {
			// The appended step carries DELETING, both flags false, and the time the commit was
			// marked for deletion.
			statusInfo.addProcessingStep(new ExternalAnalysisProcessingStepInfo(
					EExternalAnalysisProcessingStatus.DELETING,
					false, deletionIndex.getDeletionTimeForCommit(statusInfo.getCommit()), false));
		}
	}
}
