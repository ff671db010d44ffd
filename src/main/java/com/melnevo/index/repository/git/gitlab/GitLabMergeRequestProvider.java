package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import java.util.List;

import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.index.shared.MergeRequestIdentifier;

/** Provides the merge requests of one GitLab project. */
public class GitLabMergeRequestProvider {

	private final String projectId;

	private final GitLabClient client;

	/** Filter of the source branches whose merge requests are supported. */
	private final IncludeExcludeRegexSupport sourceBranchFilter;

	/** Constructor. */
	public GitLabMergeRequestProvider(String projectId, GitLabClient client,
			IncludeExcludeRegexSupport sourceBranchFilter) {
		this.projectId = projectId;
		this.client = client;
		this.sourceBranchFilter = sourceBranchFilter;
	}

	/**
	 * Returns the open merge requests whose source branch the filter includes and lies in the project itself
	 * (merge requests from forks are not supported, as their source branch is not in the project's repository).
	 */
	public List<MergeRequest> getAllSupportedOpenMergeRequests() throws ServiceCallException {
		// The identifier pairs the project id string as given (numeric or path) with the iid,
		// which is unique only within the project.
		return client.listOpenMergeRequests(projectId).stream().filter(this::isSupported)
				.map(mergeRequest -> new MergeRequest(new MergeRequestIdentifier(projectId, mergeRequest.iid),
						mergeRequest.title, mergeRequest.sourceBranch, mergeRequest.targetBranch))
				.toList();
	}

	private boolean isSupported(GitLabMergeRequest mergeRequest) {
		// Ids are compared as primitive longs. A merge request from a fork has a different source
		// project and is dropped whatever its branch.
		return mergeRequest.sourceProjectId == mergeRequest.targetProjectId
				&& sourceBranchFilter.isIncluded(mergeRequest.sourceBranch);
	}
}
