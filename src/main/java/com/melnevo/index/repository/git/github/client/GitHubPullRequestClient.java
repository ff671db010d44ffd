package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.ArrayList;
import java.util.List;

/** Reads the pull requests of repositories through the GitHub REST API. */
public class GitHubPullRequestClient {

	/** Number of entries asked for per page of a list. */
	private static final int PAGE_SIZE = 100;

	private final IGitHubRepositoryApi api;

	/** Constructor. */
	public GitHubPullRequestClient(IGitHubRepositoryApi api) {
		this.api = api;
	}

	/** Lists the open pull requests of the repository from all pages. */
	public List<GitHubPullRequest> listOpenPullRequests(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		List<GitHubPullRequest> pullRequests = new ArrayList<>();
		// Pages are numbered from 1. The loop ends only through the return below or an exception
		// from the call.
		for (int page = 1;; page++) {
			List<GitHubPullRequest> pagePullRequests = api.listPullRequests(repository.owner(), repository.name(),
					"open", PAGE_SIZE, page);
			pullRequests.addAll(pagePullRequests);
			// A page shorter than PAGE_SIZE is the last one. If the total is an exact multiple of
			// 100, one more request is made and returns an empty page.
			if (pagePullRequests.size() < PAGE_SIZE) {
				return pullRequests;
			}
		}
	}

	/** Returns the pull request with the number. */
	public GitHubPullRequest getPullRequest(PlatformRepositoryIdentifier repository, long number)
			throws ServiceCallException {
		return api.getPullRequest(repository.owner(), repository.name(), number);
	}

	/** Creates the check run on its head commit. */
	public CheckRun createCheckRun(PlatformRepositoryIdentifier repository, CheckRun checkRun)
			throws ServiceCallException {
		return api.createCheckRun(repository.owner(), repository.name(), checkRun);
	}
}
