package org.conqat.engine.persistence.store.hist;

import org.conqat.engine.index.shared.CommitDescriptor;

/**
 * Selects the point in the history of a branch that a historised store reads, and the timestamp at which it writes.
 * A read sees, per key, the newest value written at or before the read timestamp on the branch.
 */
public final class HistoryAccessOption {

	/** How reads and writes are positioned. */
	private enum EKind {
		/** Reads the newest values, writes at the current time. */
		HEAD,
		/** Reads and writes at a fixed timestamp. */
		TIMESTAMP,
		/** Reads the newest values, writes at a fixed timestamp. */
		HEAD_WRITE_TIMESTAMP
	}

	/** The branch accessed. */
	private final String branchName;

	/** The timestamp of a {@link EKind#TIMESTAMP} or {@link EKind#HEAD_WRITE_TIMESTAMP} option. */
	private final long timestamp;

	/** The kind of access. */
	private final EKind kind;

	private HistoryAccessOption(String branchName, long timestamp, EKind kind) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.kind = kind;
	}

	/** Reads the newest state of the branch; writes happen at the current time. */
	public static HistoryAccessOption readHead(String branchName) {
		// The timestamp is a placeholder: for HEAD, reads use the maximum and writes use the
		// current time.
		return new HistoryAccessOption(branchName, Long.MAX_VALUE, EKind.HEAD);
	}

	/** Reads and writes at the given commit; a head commit reads the newest state. */
	public static HistoryAccessOption readCommit(CommitDescriptor commit) {
		// A head commit reads the newest state and writes at the current time, not at the commit's
		// timestamp.
		if (commit.isHeadCommit()) {
			return readHead(commit.getBranchName());
		}
		return readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Reads the state of the branch at the given timestamp and writes at that timestamp. */
	public static HistoryAccessOption readTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, EKind.TIMESTAMP);
	}

	/** Reads the newest state of the branch and writes at the given timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, EKind.HEAD_WRITE_TIMESTAMP);
	}

	/** Returns the branch accessed. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the read timestamp, or {@link Long#MAX_VALUE} for reads of the head. */
	public long getTimestampOrMax() {
		// Only TIMESTAMP reads the past; HEAD_WRITE_TIMESTAMP reads the newest values, though it
		// writes at a fixed time.
		if (kind == EKind.TIMESTAMP) {
			return timestamp;
		}
		return Long.MAX_VALUE;
	}

	/** Returns the timestamp at which writes through this option are recorded. */
	public long getWriteTimestamp() {
		if (kind == EKind.HEAD) {
			// Each write through a HEAD option takes a fresh time, so two puts through one view
			// can create two commits. Puts in the same millisecond share one commit.
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	@Override
	public String toString() {
		// For example "TIMESTAMP@main:1000", or "HEAD@main" for a head read.
		return kind + "@" + branchName + (kind == EKind.HEAD ? "" : ":" + timestamp);
	}
}
