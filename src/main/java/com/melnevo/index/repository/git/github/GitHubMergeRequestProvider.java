package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.index.shared.MergeRequestIdentifier;

/** Provides the merge requests (pull requests) of one GitHub repository. */
public class GitHubMergeRequestProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitHubDataFetchConfiguration dataFetchConfiguration;

	/** The full name of the repository. */
	private final String repository;

	/** Filter of the source branches whose pull requests are supported. */
	private final IncludeExcludeRegexSupport sourceBranchFilter;

	/** Who asks for the merge requests, for the log. */
	private final String requester;

	/** Constructor. */
	public GitHubMergeRequestProvider(GitHubDataFetchConfiguration dataFetchConfiguration, String repository,
			IncludeExcludeRegexSupport sourceBranchFilter, String requester) {
		this.dataFetchConfiguration = dataFetchConfiguration;
		this.repository = repository;
		this.sourceBranchFilter = sourceBranchFilter;
		this.requester = requester;
	}

	/**
	 * Returns the open pull requests whose source branch the filter includes and lies in the repository itself (pull
	 * requests from forks are not supported).
	 */
	public List<MergeRequest> getAllSupportedOpenMergeRequests() throws ServiceCallException {
		List<GitHubPullRequest> pullRequests = dataFetchConfiguration.pullRequestClient()
				.listOpenPullRequests(PlatformRepositoryIdentifier.fromRepositoryName(repository));
		LOGGER.debug("Read {} open pull requests of {} for {}", pullRequests.size(), repository, requester);
		return pullRequests.stream().filter(this::isSupported)
				.map(pullRequest -> new MergeRequest(new MergeRequestIdentifier(repository, pullRequest.number()),
						pullRequest.title(), pullRequest.head().ref(), pullRequest.base().ref()))
				.toList();
	}

	private boolean isSupported(GitHubPullRequest pullRequest) {
		return pullRequest.head().repo() != null && repository.equalsIgnoreCase(pullRequest.head().repo().fullName())
				&& sourceBranchFilter.isIncluded(pullRequest.head().ref());
	}
}
