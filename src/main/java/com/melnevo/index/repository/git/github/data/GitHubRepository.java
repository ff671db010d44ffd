/*
 * Holds a repository's full name, as read from the JSON key full_name.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record GitHubRepository(
		@JsonProperty("full_name") String fullName
) {
}
