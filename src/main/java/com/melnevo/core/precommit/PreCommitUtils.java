package com.melnevo.core.precommit;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;

import java.util.List;
import java.util.stream.Stream;

import org.conqat.engine.index.shared.CommitDescriptor;
import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.branched.IBranchingLayer;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Names of the branches on which pre-commit analyses run: each user has their own, named by the prefix
 * {@value #PRECOMMIT_BRANCH_PREFIX}, the user name and what the changes are based on.
 */
public final class PreCommitUtils {

	/** The prefix of the names of pre-commit branches. */
	public static final String PRECOMMIT_BRANCH_PREFIX = "__precommit__";

	/** Separates the user name from the repository id of the commit the changes are based on. */
	private static final String COMMIT_SEPARATOR = "__commit__";

	/** Separates the user name from the name of the branch the changes are based on. */
	private static final String BRANCH_SEPARATOR = "__branch__";

	private PreCommitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the name of the user's pre-commit branch for changes on top of the commit of the (repository) id. */
	public static String createPrecommitBranchNameForCommitId(String username, String commitId) {
		// For example, user "u" and commit "abc" give "__precommit__u__commit__abc"; the
		// separators let extractPrecommitUserName find where the user name ends.
		return PRECOMMIT_BRANCH_PREFIX + username + COMMIT_SEPARATOR + commitId;
	}

	/** Returns the name of the user's pre-commit branch for changes on top of the head of the branch. */
	public static String createPrecommitBranchNameForBranchName(String username, String branchName) {
		return PRECOMMIT_BRANCH_PREFIX + username + BRANCH_SEPARATOR + branchName;
	}

	/** Returns whether the commit is on a pre-commit branch. */
	public static boolean isPreCommitBranch(CommitDescriptor commit) {
		return isPrecommitBranchName(commit.getBranchName());
	}

	/** Returns whether the branch is a pre-commit branch. */
	public static boolean isPrecommitBranchName(String branchName) {
		// Only the prefix is checked, so a name that starts with it counts even if no separator
		// follows.
		return branchName.startsWith(PRECOMMIT_BRANCH_PREFIX);
	}

	/**
	 * Returns the user name of the pre-commit branch: the text between the prefix and the first separator after it,
	 * or {@code null} if the branch is no pre-commit branch.
	 */
	public static @Nullable String extractPrecommitUserName(String branchName) {
		if (!isPrecommitBranchName(branchName)) {
			return null;
		}
		String rest = branchName.substring(PRECOMMIT_BRANCH_PREFIX.length());
		// The first of the two separators to occur ends the user name; a separator that does not
		// occur gives -1 and is dropped.
		int end = Stream.of(rest.indexOf(COMMIT_SEPARATOR), rest.indexOf(BRANCH_SEPARATOR)).filter(index -> index >= 0)
				.min(Integer::compare).orElse(-1);
		// A name with the prefix but neither separator has no user name, as if it were no
		// pre-commit branch.
		if (end < 0) {
			return null;
		}
		return rest.substring(0, end);
	}

	/**
	 * Deletes the pre-commit branches: discards their staging commits from the staging layer and starts the
	 * {@link PreCommitUploadChangeRetriever} of the project (for the reason given), which then rolls the branches'
	 * analysis back.
	 */
	public static void deletePrecommitBranches(IBranchingLayer stagingLayer, List<String> branchNames,
			InternalProjectId projectId, IndexLayer indexLayer, String reason) throws StorageException {
		for (String branchName : branchNames) {
			// Rolling back to the smallest possible timestamp keeps none of the branch's staging
			// commits.
			stagingLayer.rollBack(branchName, Long.MIN_VALUE);
		}
		// Scheduled once after all branches, so one run handles them all; an empty list still
		// schedules it.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer, projectId,
				TriggerId.of(PreCommitUploadChangeRetriever.class), SchedulingReason.of(reason));
	}
}
