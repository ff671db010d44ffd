package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

/** The payload of a GitHub {@code pull_request} webhook event. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PullRequestEventPayload(@JsonProperty("action") String action, @JsonProperty("number") long number,
		@JsonProperty("pull_request") GitHubPullRequest pullRequest, @JsonProperty("repository") Repository repository) {

	/** The repository of the event. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Repository(@JsonProperty("full_name") String fullName, @JsonProperty("clone_url") String cloneUrl) {
	}
}
