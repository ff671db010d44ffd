package com.melnevo.index.merge_request;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Reads the merge requests of one repository from its platform and converts them to {@link MergeRequest}s.
 *
 * @param <PlatformSpecificMergeRequest> the merge request as the platform answers it
 * @param <PlatformSpecificBuildJob>     the build job type of the platform
 */
public abstract class MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> {

	/** Returns the merge request with the id, {@code null} if the platform has none. */
	public abstract @Nullable PlatformSpecificMergeRequest getPlatformMergeRequest(long id)
			throws ServiceCallException;

	/** Returns whether the merge request's source branch lies in another repository. */
	public abstract boolean isCrossRepositoryMergeRequest(PlatformSpecificMergeRequest mergeRequest);

	/** Returns whether merge requests like this one are analysed. */
	public abstract boolean isMergeRequestSupported(PlatformSpecificMergeRequest mergeRequest);

	/** Converts the merge request. */
	public abstract MergeRequest convertToMergeRequest(PlatformSpecificMergeRequest mergeRequest);

	/** Returns the source branch of a cross-repository merge request; empty for others and for {@code null}. */
	public abstract Optional<CrossRepositoryMergeRequestSourceBranch> getCrossRepositorySourceBranch(
			@Nullable PlatformSpecificMergeRequest mergeRequest);

	/** Returns whether votes wait until the build pipelines of the merge request have completed. */
	public abstract boolean requiresBuildCompletenessBeforeVoting();
}
