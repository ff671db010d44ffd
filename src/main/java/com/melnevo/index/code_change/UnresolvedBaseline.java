package com.melnevo.index.code_change;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import java.util.Objects;

import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * The baseline of a code change analysis as a client gives it: the commit before the changes, not yet resolved
 * against the project (its branch or timestamp may be left open).
 */
public final class UnresolvedBaseline {

	/** The baseline commit. */
	private final UnresolvedCommitDescriptor commit;

	/**
	 * Private so every instance comes from parse and holds a non-null commit.
	 */
	private UnresolvedBaseline(UnresolvedCommitDescriptor commit) {
		this.commit = commit;
	}

	/**
	 * Parses the commit form {@code [branch:]timestamp} (timestamp or {@code HEAD}); returns {@code null} for
	 * {@code null} and fails with an {@link IllegalArgumentException} for malformed input.
	 */
	public static UnresolvedBaseline parse(String baseline) {
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptorUtils.parseCommit(baseline);
		// A null input is an absent baseline, not an error.
		if (commit == null) {
			return null;
		}
		return new UnresolvedBaseline(commit);
	}

	@Override
	public boolean equals(Object other) {
		// Equal exactly when the commits are equal. This relies on commit never being null, which
		// parse ensures.
		return other instanceof UnresolvedBaseline baseline && commit.equals(baseline.commit);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(commit);
	}

	/** Returns the form {@link #parse(String)} reads. */
	@Override
	public String toString() {
		return commit.toString();
	}
}
