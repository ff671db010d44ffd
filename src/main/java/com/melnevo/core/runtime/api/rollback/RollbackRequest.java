package com.melnevo.core.runtime.api.rollback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * A request to roll back the analysis of a project. Per branch it names the last commit whose analysis is kept; the
 * analysis of all later commits of the branch is discarded and redone. A request without commits discards the whole
 * analysis. Requests caused by the same original rollback share their id, so that repeated rollbacks can be noticed.
 *
 * @param id the id of the rollback
 * @param keptCommits per rolled back branch, the last commit whose analysis is kept
 * @param reason why the rollback is needed
 * @param requestingTrigger the name of the trigger not bound to a commit (a change retriever) whose job requested the
 *            rollback and that runs again once it is done, or {@code null}
 */
public record RollbackRequest(String id, List<CommitDescriptor> keptCommits, String reason,
		@Nullable String requestingTrigger) implements Serializable {

	/** The scheduling commit of a request without commits, which rolls back the whole analysis. */
	public static final CommitDescriptor ROLLBACK_REQUESTED_COMMIT = new CommitDescriptor("<rollback requested>",
			Long.MIN_VALUE);

	/** Returns a builder for a request with a new id. */
	public static Builder builder() {
		// Each builder draws a random UUID; use withId to join an earlier rollback.
		return new Builder();
	}

	/**
	 * Returns the commit at which the rollback is scheduled: the earliest kept commit, or
	 * {@link #ROLLBACK_REQUESTED_COMMIT} for a request without commits.
	 */
	public CommitDescriptor schedulingCommit() {
		// Uses the natural order of CommitDescriptor, across all branches.
		return keptCommits.stream().min(Comparator.naturalOrder()).orElse(ROLLBACK_REQUESTED_COMMIT);
	}

	/** Returns this request as requested by the trigger of the name. */
	public RollbackRequest withRequestingTrigger(@Nullable String triggerName) {
		// Keeps the id, commits and reason; the same list is passed on, not copied.
		return new RollbackRequest(id, keptCommits, reason, triggerName);
	}

	/** Returns whether the analysis of the commit of the branch at the timestamp is discarded by this request. */
	public boolean rollsBack(String branchName, long timestamp) {
		if (keptCommits.isEmpty()) {
			// Without kept commits, every commit of every branch is rolled back.
			return true;
		}
		// Only strictly later commits are rolled back, so the commit at the kept timestamp stays.
		// Branches without a kept commit are not rolled back.
		return keptCommits.stream()
				.anyMatch(kept -> kept.getBranchName().equals(branchName) && timestamp > kept.getTimestamp());
	}

	/** Whether a commit given to the {@link Builder} is rolled back itself or kept. */
	public enum ERollbackInclusiveness {

		/** The commit itself is rolled back, too. */
		INCLUSIVE,

		/** The commit is kept; only later commits are rolled back. */
		EXCLUSIVE
	}

	/** Builds a {@link RollbackRequest}. */
	public static final class Builder {

		/** Per branch, the last kept commit. */
		private final Map<String, CommitDescriptor> keptCommits = new LinkedHashMap<>();

		/** The reason. */
		private String reason = "";

		/** The id. */
		private String id = UUID.randomUUID().toString();

		private Builder() {
		}

		/** Adds a rollback to the commit; for several commits of one branch the earliest counts. */
		public Builder withRollbackCommit(CommitDescriptor commit, ERollbackInclusiveness inclusiveness) {
			long keptTimestamp = commit.getTimestamp();
			if (inclusiveness == ERollbackInclusiveness.INCLUSIVE) {
				// For example, an inclusive rollback of the commit at 100 keeps up to 99, so
				// rollsBack discards the commit at 100.
				keptTimestamp -= 1;
			}
			CommitDescriptor kept = new CommitDescriptor(commit.getBranchName(), keptTimestamp);
			// The earliest kept commit wins, and on a tie the first one stays. Exclusive 100 and
			// inclusive 100 on one branch keep 99.
			keptCommits.merge(commit.getBranchName(), kept,
					(first, second) -> first.getTimestamp() <= second.getTimestamp() ? first : second);
			return this;
		}

		/** Adds a rollback to each of the commits. */
		public Builder withRollbackCommits(Collection<CommitDescriptor> commits,
				ERollbackInclusiveness inclusiveness) {
			// An empty collection adds nothing, and a request built with no commits rolls back the
			// whole analysis.
			commits.forEach(commit -> withRollbackCommit(commit, inclusiveness));
			return this;
		}

		/** Sets the reason. */
		public Builder withReason(String reason) {
			this.reason = reason;
			return this;
		}

		/** Sets the id, e.g. that of the rollback that led to this one. */
		public Builder withId(String id) {
			this.id = id;
			return this;
		}

		/** Returns the request. */
		public RollbackRequest build() {
			// Copies the values, so later builder calls do not change the request; branches keep
			// the order they were added in. The requesting trigger is set later with
			// withRequestingTrigger.
			return new RollbackRequest(id, new ArrayList<>(keptCommits.values()), reason, null);
		}
	}
}
