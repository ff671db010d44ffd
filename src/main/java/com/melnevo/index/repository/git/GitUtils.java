package com.melnevo.index.repository.git;

import java.time.Instant;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.revwalk.RevCommit;

/** Helpers for Git repositories and commits. */
public final class GitUtils {

	/** The scheme of a URL, as in {@code https://host/repo.git}. */
	private static final Pattern URL_SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

	/** A location in the short form of SSH, as in {@code git@host:group/repo.git}. */
	private static final Pattern SCP_LIKE_LOCATION = Pattern.compile("^[^/@:]+@[^/:]+:.*");

	private GitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the protocol of the repository location: a URL's scheme, SSH for {@code user@host:path}, and
	 * {@link EGitProtocol#FILE} for a {@code file:} URL or a path. Fails with an {@link IllegalArgumentException} for
	 * another scheme.
	 */
	public static EGitProtocol getProtocolFromUrl(String url) {
		// For example, "git@host:group/repo.git" gives SSH. A user is required, so "host:path"
		// falls through to the scheme check.
		if (SCP_LIKE_LOCATION.matcher(url).matches()) {
			return EGitProtocol.SSH;
		}
		// The pattern is anchored, so only a leading scheme counts. "/srv/repo" has none and gives
		// FILE.
		Matcher scheme = URL_SCHEME.matcher(url);
		// A scheme of one letter is the drive of a Windows path.
		if (!scheme.find() || scheme.group(1).length() == 1) {
			return EGitProtocol.FILE;
		}
		try {
			return EGitProtocol.valueOf(scheme.group(1).toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unsupported protocol of the Git repository " + url, e);
		}
	}

	/** Returns the time at which the commit was made (the committer's time). */
	public static Instant getCommitTime(RevCommit commit) {
		// JGit gives the committer time in whole seconds since the epoch.
		return Instant.ofEpochSecond(commit.getCommitTime());
	}
}
