/*
 * Holds a pull request comment's body and numeric id, as read through Jackson.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GitHubPullRequestComment(
		@JsonProperty("body") String body,
		@JsonProperty("id") int id
) {
}
