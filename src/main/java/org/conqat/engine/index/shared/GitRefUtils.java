package org.conqat.engine.index.shared;

import java.util.regex.Pattern;

/** Helpers for the names of Git revisions. */
public final class GitRefUtils {

	/** An abbreviated or full commit hash. */
	private static final Pattern COMMIT_HASH = Pattern.compile("[0-9a-fA-F]{7,40}");

	/** {@code HEAD}, optionally with ancestor suffixes such as {@code ~2} or {@code ^}. */
	private static final Pattern HEAD_REF = Pattern.compile("HEAD([~^]\\d*)*");

	private GitRefUtils() {
		// static helpers only
	}

	/** Returns whether the revision is a commit hash or a reference relative to {@code HEAD}. */
	public static boolean isCommitHashOrHeadRef(String revision) {
		// Null gives false, and HEAD is case-sensitive. Any 7 to 40 hex characters count as a
		// hash, so a branch named "deadbeef" does too.
		return revision != null
				&& (COMMIT_HASH.matcher(revision).matches() || HEAD_REF.matcher(revision).matches());
	}
}
