package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Optional;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.IProjectIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.index.schema.EStorageOption;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The data of GitHub webhook payloads (pull requests, check runs and commit statuses), stored as JSON so that merge
 * request updates need not pull it from GitHub.
 */
@Index(name = GitHubWebhookPayloadIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = String.class)
public class GitHubWebhookPayloadIndex implements IProjectIndex {

	/** Name of this index. */
	public static final String NAME = "github-webhook-payloads";

	private final ValueIndex<String> delegate;

	/** Constructor. */
	public GitHubWebhookPayloadIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the pull request of the payload. */
	public void addPullRequestFromPayload(MergeRequestIdentifier identifier, GitHubPullRequest pullRequest)
			throws StorageException {
		// The key is lowercased so identifiers that differ only in case share one entry. A later
		// payload for the same merge request replaces the earlier one.
		delegate.setValue("pull-request:" + identifier.toString().toLowerCase(), JsonUtils.serializeToJSON(pullRequest));
	}

	/** Returns the pull request of the newest payload, if any. */
	public Optional<GitHubPullRequest> getPullRequest(MergeRequestIdentifier identifier) throws StorageException {
		String json = delegate.getValue("pull-request:" + identifier.toString().toLowerCase());
		try {
			// No stored value means no payload was received for this merge request, not an error.
			return json == null ? Optional.empty()
					: Optional.of(JsonUtils.deserializeFromJson(json, GitHubPullRequest.class));
		} catch (JsonSerializationException e) {
			// Unreadable stored JSON is turned into a StorageException, so callers handle one
			// exception type for all storage problems.
			throw new StorageException(e);
		}
	}

	/** Stores the check run of the payload under its commit and name. */
	public void addCheckRunFromPayload(String commitSha, CheckRun checkRun) throws StorageException {
		// One entry per commit and check run name: a later payload of the same check run replaces
		// the earlier one.
		delegate.setValue("check-run:" + commitSha + ":" + checkRun.name(), JsonUtils.serializeToJSON(checkRun));
	}

	/** Stores the commit status of the payload under its commit and context. */
	public void addCommitStatusFromPayload(String commitSha, GitHubCommitStatus commitStatus)
			throws StorageException {
		// One entry per commit and context, so only the latest state of each status on a commit is
		// kept.
		delegate.setValue("status:" + commitSha + ":" + commitStatus.context(), JsonUtils.serializeToJSON(commitStatus));
	}
}
