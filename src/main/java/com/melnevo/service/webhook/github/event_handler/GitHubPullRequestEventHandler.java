/*
 * Reacts to GitHub pull_request webhook payloads. handle parses the payload and, on synchronize,
 * schedules affected triggers for cross-repository pull requests. It then stores the pull request
 * through the scheduling helper and, for five relevant actions, schedules merge request update
 * triggers. For opened and synchronize it first posts an in-progress check run through a lazily
 * created reporter, after which the check run cleanup option is enabled.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.GitHubCheckRunCleanupOption;
import com.melnevo.index.repository.git.github.GitHubCrossRepositoryMergeRequestHandler;
import com.melnevo.index.repository.git.github.GitHubPendingCheckRunReporter;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;
import com.melnevo.service.webhook.github.data.PullRequestEventPayload;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Handles the GitHub "pull request" event.
 */
class GitHubPullRequestEventHandler extends GitHubWebhookEventHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Values of the payload's "action" field; only the five in RELEVANT_PULL_REQUEST_ACTIONS lead
	 * to trigger scheduling.
	 */
	private static final String EDITED_PULL_REQUEST_ACTION = "edited";
	private static final String SYNCHRONIZE_PULL_REQUEST_ACTION = "synchronize";
	private static final String CLOSED_PULL_REQUEST_ACTION = "closed";
	private static final String OPENED_PULL_REQUEST_ACTION = "opened";
	private static final String REOPENED_PULL_REQUEST_ACTION = "reopened";

	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet(
			SYNCHRONIZE_PULL_REQUEST_ACTION,
			EDITED_PULL_REQUEST_ACTION,
			OPENED_PULL_REQUEST_ACTION,
			REOPENED_PULL_REQUEST_ACTION,
			CLOSED_PULL_REQUEST_ACTION
	);

	private final IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper;
	/**
	 * Set by the test constructor, or created by getPendingCheckRunReporter on first use, and then
	 * reused for every later call on this handler.
	 */
	private @Nullable GitHubPendingCheckRunReporter pendingCheckRunReporter;

	/**
	 * Injects a reporter, so that getPendingCheckRunReporter never builds one from the index
	 * layer.
	 */
	@TestOnly
	GitHubPullRequestEventHandler(IndexLayer indexLayer, IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper,
								  @NonNull GitHubPendingCheckRunReporter pendingCheckRunReporter) {
		this(indexLayer, schedulingHelper);
		this.pendingCheckRunReporter = pendingCheckRunReporter;
	}

	GitHubPullRequestEventHandler(IndexLayer indexLayer,
								  IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		super(indexLayer);
		this.schedulingHelper = schedulingHelper;
	}

	/**
	 * Stores the pull request from the payload, posts an in-progress check run for opened or synchronized pull requests
	 * and then schedules merge request update triggers for relevant actions, so that the vote follows the check run.
	 */
	@Override
	public void handle(@Language("JSON") String eventPayload) throws StorageException, JsonSerializationException {
		// If deserialization throws, nothing is stored or scheduled for this delivery.
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(eventPayload, PullRequestEventPayload.class);
		String action = pullRequestPayload.action();
		String cloneUrl = pullRequestPayload.repository().cloneUrl();

		// For a synchronize event on a pull request that isCrossRepoMergeRequest flags, the
		// triggers affected by the clone URL are scheduled directly, in addition to the regular
		// scheduling further down.
		if (action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION)) {
			if (GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequestPayload.pullRequest())) {
				RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(cloneUrl, indexLayer, null);
			}
		}

		String repositoryName = pullRequestPayload.repository().fullName();
		long pullRequestNumber = pullRequestPayload.number();
		String pullRequestWithRepo = repositoryName + "/" + pullRequestNumber;
		// Storing happens before the relevance check. Every action, e.g. "labeled", therefore
		// reaches the payload index (subject to the helper's feature toggle), while only relevant
		// ones go on to trigger scheduling.
		schedulingHelper.addPullRequestToWebhookPayloadIndex(cloneUrl, repositoryName, pullRequestNumber,
				pullRequestPayload.pullRequest());

		if (!RELEVANT_PULL_REQUEST_ACTIONS.contains(action)) {
			LOGGER.debug(
					"Not scheduling merge request update triggers for pull request '{}' because action '{}' is not relevant.",
					pullRequestWithRepo, action);
			return;
		}

		// edited, reopened and closed only schedule triggers. opened and synchronize fall through
		// and post the in-progress check run first, so that it is sent before the triggers are
		// scheduled.
		if (!(action.equals(OPENED_PULL_REQUEST_ACTION) || action.equals(SYNCHRONIZE_PULL_REQUEST_ACTION))) {
			logMessageRegardingInProgressCheckRun(
					"Not sending in-progress check run for pull request '{}' because action '{}' indicates that the "
							+ "pull request " +
							"might not need new annotations.",
					pullRequestWithRepo, action);
			schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(cloneUrl, repositoryName, pullRequestNumber);
			return;
		}
		logMessageRegardingInProgressCheckRun("Sending in-progress check run for pull request '{}' and action '{}'.",
				pullRequestWithRepo, action);
		// The check run is posted for the head commit SHA of the pull request. Failures are
		// handled inside postCheckRunInProgress, so the scheduling on the next line is still
		// reached when posting fails.
		postCheckRunInProgress(pullRequestPayload.number(), pullRequestPayload.pullRequest().head().sha(),
				PlatformRepositoryIdentifier.fromRepositoryName(repositoryName));
		schedulingHelper.scheduleMergeRequestUpdateTriggersForPullRequest(cloneUrl, repositoryName, pullRequestNumber);
	}

	/**
	 * The toggle only decides whether this debug line is written; the posting decision in handle
	 * does not consult it.
	 */
	private static void logMessageRegardingInProgressCheckRun(String messageTemplate, String pullRequestWithRepo,
															  String action) {
		if (EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			LOGGER.debug(messageTemplate, pullRequestWithRepo, action);
		}
	}

	/**
	 * Posts an in-progress check run for the head revision of the pull request and afterwards enables the
	 * {@link GitHubCheckRunCleanupOption}.
	 */
	private void postCheckRunInProgress(long pullRequestNumber, String headRevision,
										PlatformRepositoryIdentifier repositoryIdentifier) {
		// Exceptions are logged and not rethrown: a missing connector only at debug level,
		// anything else as an error.
		try {
			getPendingCheckRunReporter(repositoryIdentifier).reportAnalysisInProgress(headRevision, new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), pullRequestNumber));
		} catch (AnalysisInProgressReporter.ConnectorNotAvailableException e) {
			LOGGER.atDebug().withThrowable(e).log(
					"Skipping \"In Progress\" check run for merge request {} in repository {}, because no matching " +
							"connector is configured.",
					pullRequestNumber, repositoryIdentifier.asRepositoryName());
		} catch (Exception e) {
			LOGGER.atError().withThrowable(e).log(
					"Failed to post \"In Progress\" check run for merge request {} in repository {}.",
					pullRequestNumber, repositoryIdentifier.asRepositoryName());
		} finally {
			// Runs in finally, so the cleanup option is enabled after a success, a skipped
			// connector or a failure alike; a failure to enable it is only logged as a warning.
			try {
				GitHubCheckRunCleanupOption.enable(indexLayer);
			} catch (Exception e) {
				LOGGER.atWarn().withThrowable(e).log("Failed to enable GitHub check run cleanup option.");
			}
		}
	}

	private GitHubPendingCheckRunReporter getPendingCheckRunReporter(
			PlatformRepositoryIdentifier repositoryIdentifier) throws StorageException, ProjectConfigurationException {
		// The first repository identifier decides the reporter; later calls on the same handler
		// reuse it even for another repository.
		if (pendingCheckRunReporter == null) {
			pendingCheckRunReporter = new GitHubPendingCheckRunReporter(indexLayer, repositoryIdentifier);
		}
		return pendingCheckRunReporter;
	}


}
