package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A branch of a GitHub repository and whether GitHub protects it. */
public record GitHubBranch(@JsonProperty("name") String name, @JsonProperty("protected") boolean isProtected) {
}
