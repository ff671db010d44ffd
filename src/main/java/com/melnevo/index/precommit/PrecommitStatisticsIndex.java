package com.melnevo.index.precommit;

import com.melnevo.core.user.User;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The pre-commit tasks of all projects: one per handed-out token, from the upload through the polls to the end of
 * the task (results delivered or branch gone). Keys are {@code <internal project id>\0<token>}. The newest upload
 * of a user in a project gives the rate limit of pre-commit uploads its reference time.
 */
@Index(name = PrecommitStatisticsIndex.NAME, valueClasses = PrecommitStatisticsIndex.PrecommitTask.class)
public class PrecommitStatisticsIndex implements IGlobalIndex {

	/** Name of this index. */
	public static final String NAME = "precommit-statistics";

	/** Separates project and token in keys. */
	private static final char SEPARATOR = '\0';

	private final ValueIndex<PrecommitTask> tasks;

	/** Constructor. */
	public PrecommitStatisticsIndex(IStore store) {
		tasks = ValueIndex.forSerializable(store);
	}

	/** Records the task of a new upload that got the token. */
	public void storeNewTask(InternalProjectId projectId, PublicProjectId publicProjectId, String token, User user,
			PreCommitUploadData uploadData, String baseBranchName) throws StorageException {
		// A new task starts with 0 polls and no termination reason, which marks it as open. The
		// upload time is the system clock in ms. A second upload with the same token overwrites
		// the task.
		tasks.setValue(key(projectId, token), new PrecommitTask(publicProjectId.toString(), user.getUsername(),
				baseBranchName, uploadData.getUniformPathToContentMap().size(),
				uploadData.getDeletedUniformPaths().size(), System.currentTimeMillis(), 0, null));
	}

	/** Counts a poll of the token by its uploader while the results are not ready. */
	public void logPollingEvent(InternalProjectId projectId, String token, User user) throws StorageException {
		PrecommitTask task = getTaskOfUser(projectId, token, user);
		// Polls after the task has ended are not counted. A missing task, or one of another user,
		// is left untouched.
		if (task != null && task.terminationReason() == null) {
			tasks.setValue(key(projectId, token), task.withPolls(task.polls() + 1));
		}
	}

	/** Ends the task of the token with the reason, unless it has ended before or belongs to another user. */
	public void terminateTask(InternalProjectId projectId, String token, User user,
			EPrecommitTaskTerminationReason reason) throws StorageException {
		PrecommitTask task = getTaskOfUser(projectId, token, user);
		// Only the first reason is kept, because an ended task is never changed again.
		if (task != null && task.terminationReason() == null) {
			tasks.setValue(key(projectId, token), task.withTerminationReason(reason));
		}
	}

	/** Returns the time of the newest upload of the user in the project, if any. */
	public Optional<Instant> getLastUploadTime(String username, PublicProjectId publicProjectId)
			throws StorageException {
		// The empty prefix reads every task of every project, so the cost grows with the whole
		// index. Tasks are matched by the public project id string stored in the task, not by the
		// internal id in the key.
		return tasks.getEntriesStartingWith("").getSecondList().stream()
				.filter(task -> task.username().equals(username)
						&& task.publicProjectId().equals(publicProjectId.toString()))
				.map(PrecommitTask::uploadTime).max(Long::compare).map(Instant::ofEpochMilli);
	}

	private @Nullable PrecommitTask getTaskOfUser(InternalProjectId projectId, String token, User user)
			throws StorageException {
		PrecommitTask task = tasks.getValue(key(projectId, token));
		// A task of another user is treated like an absent one, so a user cannot count polls on,
		// or end, someone else's task.
		if (task == null || !task.username().equals(user.getUsername())) {
			return null;
		}
		return task;
	}

	private static String key(InternalProjectId projectId, String token) {
		// The NUL separator keeps project and token apart as long as the project id holds no NUL.
		// For example, project "a" with token "bc" gives "a\0bc", which differs from project "ab"
		// with token "c".
		return projectId.toString() + SEPARATOR + token;
	}

	/** Why a pre-commit task ended. */
	public enum EPrecommitTaskTerminationReason {

		/** The results were delivered to the client. */
		SUCCESSFUL_TERMINATION,

		/** The pre-commit branch was deleted or overwritten before the results were delivered. */
		PRECOMMIT_BRANCH_PURGED
	}

	/**
	 * One pre-commit task: project, uploader, base branch, number of added or changed and of deleted files, upload
	 * time (ms), number of polls before the results were ready and, once ended, why it ended.
	 */
	public record PrecommitTask(String publicProjectId, String username, String baseBranchName, int changedFileCount,
			int deletedFileCount, long uploadTime, int polls,
			@Nullable EPrecommitTaskTerminationReason terminationReason) implements Serializable {

		/**
		 * Records are immutable, so each update builds a copy and stores it again under the same
		 * key.
		 */
		private PrecommitTask withPolls(int newPolls) {
			return new PrecommitTask(publicProjectId, username, baseBranchName, changedFileCount, deletedFileCount,
					uploadTime, newPolls, terminationReason);
		}

		private PrecommitTask withTerminationReason(EPrecommitTaskTerminationReason reason) {
			return new PrecommitTask(publicProjectId, username, baseBranchName, changedFileCount, deletedFileCount,
					uploadTime, polls, reason);
		}
	}
}
