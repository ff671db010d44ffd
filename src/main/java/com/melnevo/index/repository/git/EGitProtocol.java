package com.melnevo.index.repository.git;

/** The protocols by which a Git repository is reached, see {@link GitUtils#getProtocolFromUrl(String)}. */
public enum EGitProtocol {

	/** A repository in the local file system, named by a path or a {@code file:} URL; it is read in place. */
	FILE,

	/** HTTP. */
	HTTP,

	/** HTTPS. */
	HTTPS,

	/** SSH, named by an {@code ssh://} URL or as {@code user@host:path}. */
	SSH,

	/** The Git protocol ({@code git://}). */
	GIT
}
