package com.melnevo.core.authenticate.github.index;

/** A numeric key of the {@link GitHubInstallationIndex}, e.g. an installation id. */
public record LongKey(long value) {
}
