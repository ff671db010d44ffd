/*
 * Receives GitHub app webhook deliveries over HTTP POST, authenticates them against the stored app
 * configuration and passes them to an event-specific handler. processWebHook reads the body and
 * event header and answers pings directly. Otherwise checkSignature derives the GitHub server URL
 * from the payload, loads the matching app description and compares an HMAC-SHA256 signature.
 * processEvent then builds a scheduling helper bound to that server URL and lets the handler
 * chosen by the factory process the payload. The helper's callbacks either schedule merge request
 * update triggers or, when a feature toggle is on, write pull requests, check runs and commit
 * statuses into the webhook payload index of each project that contains the repository.
 */
package com.melnevo.service.webhook.github;

import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.webhook.GitManagementPlatformWebhookServiceBase;
import com.melnevo.service.webhook.github.event_handler.GitHubWebhookEventHandlerFactory;
import com.melnevo.service.webhook.github.event_handler.IMergeRequestUpdateTriggerSchedulingHelper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.index.shared.MergeRequestIdentifier;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Web hook service to use Melnevo as a GitHub app.
 */
@Path("api/github/web-hook")
public class GitHubApplicationWebHookService extends GitManagementPlatformWebhookServiceBase {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Pattern URL_PATTERN = Pattern.compile("\"html_url\":\"(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");

	/**
	 * Header names GitHub sets on webhook deliveries; processWebHook binds them to its event,
	 * signature and app ID parameters.
	 */
	public static final String GITHUB_EVENT_HEADER_NAME = "X-GitHub-Event";
	public static final String GITHUB_SHA256_SIGNATURE_HEADER_NAME = "X-Hub-Signature-256";
	public static final String GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME = "X-GitHub-Hook-Installation-Target-ID";

	/**
	 * Passes GitHubChangeRetriever.class to the shared base class for platform webhooks.
	 */
	public GitHubApplicationWebHookService() {
		super(GitHubChangeRetriever.class);
	}

	/** Handles incoming requests from the GitHub app. */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = "Handles the incoming requests from the GitHub app and processes the request body depending on the event. The events which are handled by the service are: 'ping', 'installation', 'installation_repositories', 'pull_request', 'push', 'github_app_authorization', 'check_run' and 'status'.", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam(GITHUB_EVENT_HEADER_NAME) String event,
								   @HeaderParam(GITHUB_SHA256_SIGNATURE_HEADER_NAME) String signature,
								   @HeaderParam(GITHUB_INSTALLATION_TARGET_ID_HEADER_NAME) String appId,
								   @RequestBody byte[] requestBody) throws StorageException {
		// The body becomes one string that is used alike for the debug log, URL extraction, the
		// HMAC and event parsing.
		String queryContent = StringUtils.bytesToString(requestBody);
		LOGGER.debug("Received a web hook request from GitHub with event \"{}\" and payload: {}", event, queryContent);

		// A missing or empty event header yields a 400 before any index is opened.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		// Pings return 200 without loading the app description or checking the signature, so they
		// are answered even for apps with no stored configuration.
		if (event.equals("ping")) {
			// Ping events are only acknowledged.
			return Response.ok().build();
		}

		// An unknown app or a bad signature throws a 400 here, so processEvent only runs for
		// requests that got past checkSignature.
		GitHubApplicationDescription applicationDescription = checkSignature(queryContent, event, signature, appId);

		try {
			// Handler failures that surface as ConQATException become 400 responses carrying their
			// message; StorageException is not caught here and leaves the method as declared.
			return processEvent(event, queryContent, applicationDescription.serverUrl);
		} catch (ConQATException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	private GitHubApplicationDescription checkSignature(String queryContent, String event, String signature, String appId) throws StorageException {
		// Opened first because it is passed to loadConfiguredApplication together with the app ID
		// and the server URL.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// The GitHub server URL is taken from the first "html_url" in the payload, so that apps
		// on GitHub Enterprise Servers can be told apart from apps on github.com.
		Matcher urlMatcher = URL_PATTERN.matcher(queryContent);
		String gitHubServerUrl;
		if (urlMatcher.find()) {
			gitHubServerUrl = urlMatcher.group(1);
		} else {
			// Payloads without a matching html_url still reach the lookup, with an empty server
			// URL.
			gitHubServerUrl = "";
		}
		// The InternalServerErrorException constructor is handed to the lookup as its exception
		// factory, while a null result is turned into a 400 below.
		GitHubApplicationDescription description = GitHubAppUtils
				.loadConfiguredApplication(appId, gitHubServerUrl, optionIndex, InternalServerErrorException::new);


		if (description == null) {
			LOGGER.error("Could not load app description for app ID: {} and GitHub Server URL {}.", appId, gitHubServerUrl);
			throw new BadRequestException("Missing app description!");
		}

		if (StringUtils.isEmpty(description.webhookSecret)) {
			// No webhook secret is configured, so the signature cannot be checked,
			// but the request is still accepted.
			return description;
		}

		// From here on a secret exists, so a request without the signature header is rejected
		// rather than accepted unchecked.
		if (StringUtils.isEmpty(signature)) {
			LOGGER.error("Received GitHub request without signature: {}", event);
			throw new BadRequestException("Missing signature!");
		}

		// The HMAC is taken over the trimmed body with the stored secret and compared as a whole
		// string. The header must therefore carry the same "sha256=" prefix and lowercase hex
		// digits that generateWebhookSignature produces.
		String sha256 = generateWebhookSignature(queryContent.trim(), description.webhookSecret);
		if (!sha256.equals(signature)) {
			LOGGER.error("Received GitHub request with invalid signature: {}", event);
			throw new BadRequestException("Invalid signature!");
		}

		return description;
	}

	/**
	 * Calculates the hash of the body given the webhook secret of the github app.
	 *
	 * @param jsonPayload   The JSON payload of the request body.
	 * @param webhookSecret The secret.
	 * @return The hash.
	 */
	@VisibleForTesting
	public static String generateWebhookSignature(String jsonPayload, String webhookSecret) {
		// HmacUtils keyed with the secret computes HMAC-SHA256, and hmacHex returns lowercase
		// hexadecimal. The digest is 32 bytes, so the result is "sha256=" followed by 64 hex
		// characters.
		String digestedQueryContent = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, webhookSecret).hmacHex(jsonPayload);
		return "sha256=" + digestedQueryContent;
	}

	/**
	 * Selects the event handler based on the event type and handles the JSON payload.
	 */
	private Response processEvent(String event, @Language("JSON") String payload, String appGitHubServerUrl)
			throws ConQATException {
		// The helper captures appGitHubServerUrl, so that triggers scheduled by the handler are
		// tied to the server the payload came from.
		IMergeRequestUpdateTriggerSchedulingHelper mergeRequestUpdateTriggerSchedulingHelper = createIMergeRequestUpdateTriggerSchedulingHelper(appGitHubServerUrl);
		// The factory picks the handler from the event name, and handle parses the payload and
		// calls back into the helper. Any exception it throws propagates, so the 200 below is
		// returned only after the handler has finished.
		GitHubWebhookEventHandlerFactory.create(event, getIndexLayer(), appGitHubServerUrl, mergeRequestUpdateTriggerSchedulingHelper).handle(payload);
		return Response.ok().build();
	}


	/**
	 * Builds the callback object handed to event handlers. Each method delegates to the base
	 * class's trigger scheduling or to the static payload-index helpers below, and all of them use
	 * the server URL given here.
	 */
	private @NonNull IMergeRequestUpdateTriggerSchedulingHelper createIMergeRequestUpdateTriggerSchedulingHelper(String appGitHubServerUrl) {
		return new IMergeRequestUpdateTriggerSchedulingHelper() {
			@Override
			public void scheduleMergeRequestUpdateTriggersForPullRequest(String cloneUrl, String repositoryName, long pullRequestNumber) throws StorageException {
				// The pull request variant passes the number plus a trailing null to the base
				// class's scheduling method; the commit variant below uses the overload without
				// that argument.
				scheduleMergeRequestUpdateTriggers(cloneUrl, repositoryName,
						pullRequestNumber,
						appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class,
						null);
			}

			@Override
			public void scheduleMergeRequestUpdateTriggersForCommit(String cloneUrl, String repositoryName, String commitSha) throws StorageException {
				scheduleMergeRequestUpdateTriggers(cloneUrl, repositoryName,
						commitSha,
						appGitHubServerUrl,
						GitHubMergeRequestUpdateTrigger.class);
			}

			@Override
			public void addPullRequestToWebhookPayloadIndex(String cloneUrl, String repositoryName, long pullRequestNumber, GitHubPullRequest pullRequest) throws StorageException {
				// With ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS off nothing is
				// stored; the same check guards the check run and commit status callbacks.
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}

				// Stores the pull request once for each project that contains the repository.
				// Storage errors are caught and logged inside the static helper, so a failure in
				// one project is not thrown out of the lambda.
				runForEachProjectWithRepository(repositoryName, (projectInfo, projectStorageSystem) -> {
					addPullRequestToPayloadIndex(repositoryName, pullRequestNumber, pullRequest, projectStorageSystem);
				}, null);
			}

			@Override
			public void addCheckRunToWebhookPayloadIndex(String cloneUrl, String repositoryName, String commitSha, CheckRun checkRun) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}

				runForEachProjectWithRepository(repositoryName, (projectInfo, projectStorageSystem) -> {
					addCheckRunToPayloadIndex(repositoryName, commitSha, checkRun, projectStorageSystem);
				}, null);
			}

			@Override
			public void addCommitStatusToWebhookPayLoadIndex(String cloneUrl, String repositoryName, String commitSha, GitHubCommitStatus commitStatus) throws StorageException {
				if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
					return;
				}

				runForEachProjectWithRepository(repositoryName, (projectInfo, projectStorageSystem) -> {
					addCommitStatusToPayloadIndex(repositoryName, commitSha, commitStatus, projectStorageSystem);
				}, null);
			}

		};
	}


	/**
	 * Opens the project's webhook payload index and records the pull request under a
	 * MergeRequestIdentifier built from repository name and number, for example "org/repo" and 42.
	 * A StorageException is logged with the number and repository and then swallowed.
	 */
	private static void addPullRequestToPayloadIndex(String repositoryName, long pullRequestNumber, GitHubPullRequest
			pullRequest, ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class,
					null);
			MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryName,
					pullRequestNumber);
			index.addPullRequestFromPayload(mergeRequestIdentifier, pullRequest);
		} catch (StorageException e) {
			LOGGER.error("Failed to store pull request '{}' for repository '{}'", () -> pullRequestNumber, () -> repositoryName);
		}
	}

	/**
	 * Check runs are stored keyed by commit SHA only; the repository name here serves just the
	 * error log, which also includes the exception.
	 */
	private static void addCheckRunToPayloadIndex(String repositoryName, String commitSha, CheckRun checkRun,
												  ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class,
					null);
			index.addCheckRunFromPayload(commitSha, checkRun);
		} catch (StorageException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to store check run '{}' for repository '{}'", () -> checkRun, () -> repositoryName);
		}
	}

	/**
	 * Commit statuses follow the same pattern: they are keyed by commit SHA, and a
	 * StorageException is logged and swallowed.
	 */
	private static void addCommitStatusToPayloadIndex(String repositoryName, String commitSha, GitHubCommitStatus commitStatus,
													  ProjectStorageSystem projectStorageSystem) {
		try {
			GitHubWebhookPayloadIndex index = projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class,
					null);
			index.addCommitStatusFromPayload(commitSha, commitStatus);
		} catch (StorageException e) {
			LOGGER.error("Failed to store commit status '{}' for repository '{}'", () -> commitStatus, () -> repositoryName);
		}
	}

}
