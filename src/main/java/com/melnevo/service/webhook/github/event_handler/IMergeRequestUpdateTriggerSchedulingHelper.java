/*
 * Callbacks through which GitHub event handlers schedule merge request update triggers, per pull
 * request or per commit, and store pull requests, check runs and commit statuses taken from
 * payloads.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.conqat.engine.persistence.store.StorageException;

/**
 * Callbacks passed to {@link GitHubWebhookEventHandlerFactory#create} for scheduling merge request update triggers
 * and storing webhook payload data.
 */
public interface IMergeRequestUpdateTriggerSchedulingHelper {
	/**
	 * Schedules triggers for one pull request, identified by repository name and number.
	 */
	void scheduleMergeRequestUpdateTriggersForPullRequest(String cloneUrl, String repositoryName,
														  long pullRequestNumber) throws StorageException;

	void scheduleMergeRequestUpdateTriggersForCommit(String cloneUrl, String repositoryName,
													 String commitSha) throws StorageException;

	void addPullRequestToWebhookPayloadIndex(String cloneUrl, String repositoryName, long pullRequestNumber,
											 GitHubPullRequest pullRequest) throws StorageException;

	/**
	 * Check runs and commit statuses are attached to a commit SHA, not to a pull request number.
	 */
	void addCheckRunToWebhookPayloadIndex(String cloneUrl, String repositoryName, String commitSha,
										  CheckRun checkRun) throws StorageException;

	void addCommitStatusToWebhookPayLoadIndex(String cloneUrl, String repositoryName, String commitSha,
											  GitHubCommitStatus commitStatus) throws StorageException;
}
