package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * A commit status on GitHub, as sent in the {@code status} webhook event and returned by the commit status API: the
 * context that names the status (e.g. a CI job) and its state ({@code error}, {@code failure}, {@code pending} or
 * {@code success}).
 */
public record GitHubCommitStatus(@SerializedName("context") @JsonProperty("context") String context,
		@SerializedName("state") @JsonProperty("state") String state) {
}
