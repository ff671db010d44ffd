package com.melnevo.core.utils;

import com.melnevo.core.index.CommitResolvingStorageSystem;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.UnresolvedCommitDescriptor;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.function.SupplierWithException;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for {@link UnresolvedCommitDescriptor}s as services receive them. */
public final class UnresolvedCommitDescriptorUtils {

	/** What stands for the head of a branch in the commit form. */
	private static final String HEAD = "HEAD";

	private UnresolvedCommitDescriptorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the form {@code [branch:]timestamp} where the timestamp may be {@code HEAD} (the head of the branch), as
	 * {@link UnresolvedCommitDescriptor#toString()} writes it; without a branch it is the project's default branch.
	 * The last colon separates branch and timestamp. Returns {@code null} for {@code null}; fails with an
	 * {@link IllegalArgumentException} for malformed input.
	 */
	public static UnresolvedCommitDescriptor parseCommit(String commit) {
		if (commit == null) {
			return null;
		}
		// The last colon is used so branch names may contain colons. "a:b:12345" gives branch
		// "a:b" and timestamp 12345.
		int separator = commit.lastIndexOf(':');
		// An empty branch, as in ":HEAD", becomes null and so means the default branch.
		String branchName = StringUtils.nullIfEmpty(separator < 0 ? null : commit.substring(0, separator));
		// Without a colon, separator is -1 and the whole input is the timestamp.
		String timestamp = commit.substring(separator + 1).trim();
		// "HEAD" is matched ignoring case, so "head" also selects the head of the branch.
		if (timestamp.equalsIgnoreCase(HEAD)) {
			return UnresolvedCommitDescriptor.latestOnBranch(branchName);
		}
		try {
			return new UnresolvedCommitDescriptor(branchName, Long.parseLong(timestamp));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(
					"Invalid commit '" + commit + "': expected [branch:]timestamp with a timestamp or HEAD", e);
		}
	}

	/**
	 * Resolves the commit (the head of the default branch for {@code null}) to a {@link CommitDescriptor}. The
	 * project's storage system is only opened if the commit leaves the branch or the timestamp open.
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor commit,
			SupplierWithException<? extends CommitResolvingStorageSystem, StorageException> storageSystemSupplier)
			throws StorageException {
		if (commit == null) {
			// A null commit means the head of the default branch.
			commit = UnresolvedCommitDescriptor.DEFAULT_HEAD;
		}
		// Only a branch plus an explicit timestamp is built directly. Anything else needs the
		// storage system.
		if (commit.getBranchName() != null && !commit.isHeadCommit()) {
			return new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		}
		return storageSystemSupplier.get().resolveCommit(commit);
	}

	/**
	 * Returns the timestamp of the resolved baseline ({@link CommitDescriptor#HEAD_TIMESTAMP} for the head of a branch
	 * without commits).
	 */
	public static long resolveBaselineTimestamp(UnresolvedCommitDescriptor baseline,
			CommitResolvingStorageSystem storageSystem) throws StorageException {
		// The supplier hands out the given storage system.
		return resolve(baseline, () -> storageSystem).getTimestamp();
	}
}
