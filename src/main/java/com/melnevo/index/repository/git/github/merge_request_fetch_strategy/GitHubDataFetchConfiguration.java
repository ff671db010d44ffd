package com.melnevo.index.repository.git.github.merge_request_fetch_strategy;

import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;

import org.conqat.engine.persistence.index.IProjectIndex;
import org.jspecify.annotations.Nullable;

/**
 * Where the merge request data of a GitHub repository is read from: the pull request client, and the index of
 * stored webhook payloads if the access mode allows it.
 */
public record GitHubDataFetchConfiguration(GitHubPullRequestClient pullRequestClient,
		@Nullable IProjectIndex payloadIndex, EPayloadIndexAccessMode payloadIndexAccessMode) {
}
