package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.GitHubBranch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads repositories, their languages and branches through the GitHub REST API. */
public class GitHubRepositoriesClient {

	/** Number of entries asked for per page of a list. */
	private static final int PAGE_SIZE = 100;

	private final IGitHubRepositoryApi api;

	/** Constructor. */
	public GitHubRepositoriesClient(IGitHubRepositoryApi api) {
		this.api = api;
	}

	/** Returns the bytes of code per language of the repository. */
	public Map<String, Long> getRepositoryLanguages(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		return api.getLanguages(repository.owner(), repository.name());
	}

	/** Returns the repository. */
	public IGitHubRepositoryApi.RepositoryInfo getRepository(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		return api.getRepository(repository.owner(), repository.name());
	}

	/** Lists the branches of the repository from all pages. */
	public List<GitHubBranch> listAllBranches(PlatformRepositoryIdentifier repository) throws ServiceCallException {
		List<GitHubBranch> branches = new ArrayList<>();
		// Pages count from 1. A failing call ends the listing with its exception, and the branches
		// gathered so far are dropped.
		for (int page = 1;; page++) {
			List<GitHubBranch> pageBranches = api.listBranches(repository.owner(), repository.name(), PAGE_SIZE, page);
			branches.addAll(pageBranches);
			// A short page ends the listing. For 200 branches, a third request returns an empty
			// page and ends the loop.
			if (pageBranches.size() < PAGE_SIZE) {
				return branches;
			}
		}
	}
}
