package com.melnevo.index.repository.git.common;

/** Identifies a repository on a Git platform by its owner (user or organization) and name. */
public record PlatformRepositoryIdentifier(String owner, String name) {

	/** Parses the full repository name {@code <owner>/<name>}. */
	public static PlatformRepositoryIdentifier fromRepositoryName(String repositoryName) {
		// The split is at the first slash: "group/sub/repo" gives owner "group" and name
		// "sub/repo". No slash, or a leading one, is rejected. "owner/" gives an empty name.
		int separator = repositoryName.indexOf('/');
		if (separator <= 0) {
			throw new IllegalArgumentException("Not a repository name of the form <owner>/<name>: " + repositoryName);
		}
		return new PlatformRepositoryIdentifier(repositoryName.substring(0, separator),
				repositoryName.substring(separator + 1));
	}

	/** Returns the full repository name {@code <owner>/<name>}. */
	public String asRepositoryName() {
		return owner + "/" + name;
	}

	@Override
	public String toString() {
		return asRepositoryName();
	}
}
