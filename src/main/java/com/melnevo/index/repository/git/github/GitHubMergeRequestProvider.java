/*
 * Adapts one GitHub repository's pull requests to the generic MergeRequest model. Pull requests
 * come from the REST client in dataFetchConfiguration. Single pull requests may be read first from
 * the stored webhook payloads. One rule, isSupported, decides which pull requests count: the head
 * must lie in this repository and its branch must pass the source branch filter. Pull requests
 * from forks are dropped by that rule, so the cross-repository hooks answer false or empty.
 * convertToMergeRequest derives status, author, assignees, reviewers and update time from GitHub's
 * fields.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.BuildPipelineInfo;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Provides the merge requests (pull requests) of one GitHub repository. */
public class GitHubMergeRequestProvider extends MergeRequestProvider<GitHubPullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the REST client, the optional payload index and the access mode that decide where pull
	 * requests are read from.
	 */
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
		// The client fetches every page of 100 until a shorter page arrives, so all open pull
		// requests are read before filtering.
		List<GitHubPullRequest> pullRequests = dataFetchConfiguration.pullRequestClient()
				.listOpenPullRequests(PlatformRepositoryIdentifier.fromRepositoryName(repository));
		// The logged count is taken before unsupported pull requests are filtered out.
		LOGGER.debug("Read {} open pull requests of {} for {}", pullRequests.size(), repository, requester);
		// These MergeRequests carry only id, title, source and target branch. Status, people and
		// update time are set only by convertToMergeRequest.
		return pullRequests.stream().filter(this::isSupported)
				.map(pullRequest -> new MergeRequest(new MergeRequestIdentifier(repository, pullRequest.number()),
						pullRequest.title(), pullRequest.head().ref(), pullRequest.base().ref()))
				.toList();
	}

	/** Returns the pull request, from the stored webhook payloads if the access mode allows it, else from GitHub. */
	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repository, id);
		// The index is read only when the mode is ENABLED and the index really is a
		// GitHubWebhookPayloadIndex. The instanceof test is also false for a null index, which the
		// update trigger passes when payloads are off.
		if (dataFetchConfiguration.payloadIndexAccessMode() == EPayloadIndexAccessMode.ENABLED
				&& dataFetchConfiguration.payloadIndex() instanceof GitHubWebhookPayloadIndex payloadIndex) {
			try {
				// The index lowercases the identifier in its key, so a repository name differing
				// only in case still finds the stored payload.
				Optional<GitHubPullRequest> pullRequest = payloadIndex.getPullRequest(identifier);
				// No stored payload is not an error; control falls through to the GitHub call
				// below.
				if (pullRequest.isPresent()) {
					LOGGER.debug("Read pull request {} from the webhook payloads for {}", identifier, requester);
					return pullRequest.get();
				}
			} catch (StorageException e) {
				// The storage failure is rethrown as ServiceCallException because that is the only
				// checked exception this method declares.
				throw new ServiceCallException("Cannot read the webhook payloads: " + e.getMessage(), e);
			}
		}
		// This is the fallback for a disabled index and for pull requests without a stored
		// payload.
		return dataFetchConfiguration.pullRequestClient()
				.getPullRequest(PlatformRepositoryIdentifier.fromRepositoryName(repository), id);
	}

	/** Pull requests from other repositories (forks) are not supported, so none is cross-repository. */
	@Override
	public boolean isCrossRepositoryMergeRequest(GitHubPullRequest pullRequest) {
		// Answering false is consistent because fork pull requests never pass
		// isMergeRequestSupported.
		return false;
	}

	@Override
	public boolean isMergeRequestSupported(GitHubPullRequest pullRequest) {
		// Uses the same rule as getAllSupportedOpenMergeRequests, so listed and single pull
		// requests are judged alike.
		return isSupported(pullRequest);
	}

	@Override
	public MergeRequest convertToMergeRequest(GitHubPullRequest pullRequest) {
		// OPEN is the default for any state other than merged or "closed".
		EMergeRequestStatus status = EMergeRequestStatus.OPEN;
		// Merged is checked before state, so a merged pull request, whose state is also "closed",
		// is reported as MERGED, not CLOSED.
		if (pullRequest.merged()) {
			status = EMergeRequestStatus.MERGED;
		} else if ("closed".equals(pullRequest.state())) {
			status = EMergeRequestStatus.CLOSED;
		}
		// A missing user gives a null author, and a missing updated_at gives a null time.
		// Otherwise updated_at must be an ISO-8601 instant for Instant.parse; any other text
		// throws DateTimeParseException.
		return new MergeRequest(new MergeRequestIdentifier(repository, pullRequest.number()), pullRequest.title(),
				pullRequest.head().ref(), pullRequest.base().ref(), status, new BuildPipelineInfo(false),
				pullRequest.user() == null ? null : pullRequest.user().login(), logins(pullRequest.assignees()),
				logins(pullRequest.requestedReviewers()),
				pullRequest.updatedAt() == null ? null : Instant.parse(pullRequest.updatedAt()).toEpochMilli());
	}

	private static List<String> logins(List<GitHubPullRequest.Account> accounts) {
		// A null list from JSON becomes an empty list, so callers need no null check.
		return accounts == null ? List.of() : accounts.stream().map(GitHubPullRequest.Account::login).toList();
	}

	@Override
	public Optional<CrossRepositoryMergeRequestSourceBranch> getCrossRepositorySourceBranch(
			@Nullable GitHubPullRequest pullRequest) {
		// Always empty, matching isCrossRepositoryMergeRequest.
		return Optional.empty();
	}

	/** Votes do not wait for build pipelines. */
	@Override
	public boolean requiresBuildCompletenessBeforeVoting() {
		return false;
	}

	private boolean isSupported(GitHubPullRequest pullRequest) {
		// Example: with repository "Owner/Repo", a head repo "owner/repo" on branch "feature" is
		// supported if the filter includes "feature". A head repo "other/repo" is not. A null head
		// repo is rejected before fullName is read.
		return pullRequest.head().repo() != null && repository.equalsIgnoreCase(pullRequest.head().repo().fullName())
				&& sourceBranchFilter.isIncluded(pullRequest.head().ref());
	}
}
