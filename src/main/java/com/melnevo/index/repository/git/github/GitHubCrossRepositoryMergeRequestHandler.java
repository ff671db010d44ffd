package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Tells pull requests from another repository (e.g. a fork) apart. */
public final class GitHubCrossRepositoryMergeRequestHandler {

	private GitHubCrossRepositoryMergeRequestHandler() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the pull request's head lies in another repository than its base. */
	public static boolean isCrossRepoMergeRequest(GitHubPullRequest pullRequest) {
		// If either side has no repository data, the request counts as not cross-repository. Full
		// names compare ignoring case.
		return pullRequest.head().repo() != null && pullRequest.base().repo() != null
				&& !pullRequest.head().repo().fullName().equalsIgnoreCase(pullRequest.base().repo().fullName());
	}
}
