package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A pull request of a GitHub repository as GitHub answers it. */
public record GitHubPullRequest(@JsonProperty("number") long number, @JsonProperty("title") String title,
		@JsonProperty("state") String state, @JsonProperty("head") Ref head, @JsonProperty("base") Ref base,
		@JsonProperty("merged") boolean merged) {

	/** The branch of a repository a pull request starts from or targets, with its commit. */
	public record Ref(@JsonProperty("ref") String ref, @JsonProperty("sha") String sha,
			@JsonProperty("repo") GitHubRepository repo) {
	}
}
