package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A pull request of a GitHub repository as GitHub answers it. */
public record GitHubPullRequest(@JsonProperty("number") long number, @JsonProperty("title") String title,
		@JsonProperty("state") String state, @JsonProperty("head") Ref head, @JsonProperty("base") Ref base,
		@JsonProperty("merged") boolean merged, @JsonProperty("user") Account user,
		@JsonProperty("assignees") List<Account> assignees,
		@JsonProperty("requested_reviewers") List<Account> requestedReviewers,
		@JsonProperty("updated_at") String updatedAt) {

	/** A GitHub account. */
	public record Account(@JsonProperty("login") String login) {
	}

	/** The branch of a repository a pull request starts from or targets, with its commit. */
	public record Ref(@JsonProperty("ref") String ref, @JsonProperty("sha") String sha,
			@JsonProperty("repo") GitHubRepository repo) {
	}
}
