/*
 * Picks the handler for a GitHub webhook event name, matched exactly and case-sensitively.
 * "pull_request" gets the pull request handler with the scheduling helper, and both installation
 * events share the installation handler. Any other name gets a handler that only logs at debug
 * level.
 */
package com.melnevo.service.webhook.github.event_handler;

import com.melnevo.core.index.IndexLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates the handler of a GitHub webhook event: pull request and installation events are handled, others logged. */
public final class GitHubWebhookEventHandlerFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throwing here keeps the class from being instantiated, even through reflection.
	 */
	private GitHubWebhookEventHandlerFactory() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the handler of the event. */
	public static GitHubWebhookEventHandlerBase create(String event, IndexLayer indexLayer, String gitHubServerUrl,
			IMergeRequestUpdateTriggerSchedulingHelper schedulingHelper) {
		if (event.equals("pull_request")) {
			return new GitHubPullRequestEventHandler(indexLayer, schedulingHelper);
		}
		if (event.equals("installation") || event.equals("installation_repositories")) {
			return new GitHubInstallationEventHandler(indexLayer);
		}
		// The anonymous handler captures the event name and server URL solely for its log message.
		return new GitHubWebhookEventHandlerBase(indexLayer) {
			@Override
			public void handle(String eventPayload) {
				LOGGER.debug("Ignoring GitHub event '{}' from {}", event, gitHubServerUrl);
			}
		};
	}
}
