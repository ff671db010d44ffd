/*
 * Supplies the base update trigger with a GitHub-backed merge request provider and the GitHub
 * annotation trigger that posts votes. The connector of type GITHUB is taken from the project's
 * configuration for the repository. The server URL comes from the job's extra parameter when
 * present, else from the connector. One feature toggle decides both whether the webhook payload
 * index is opened and whether the provider may read from it. Votes produced after the update go
 * out through GitHubMergeRequestAnnotationTrigger as check runs.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.core.configuration.EFeatureToggle;
import org.conqat.engine.core.pattern.IncludeExcludeRegexSupport;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.StorageException;

/**
 * Updates a GitHub pull request of a GitHub connector's repository: reads it through the GitHub App on the server the
 * job's extra parameter names (else the connector's "GitHub Server URL"), or from the stored webhook payloads with
 * {@link EFeatureToggle#ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS}.
 */
public class GitHubMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, GitHubPullRequest, GitHubBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem storageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException {
		// Extraction is limited to GITHUB connectors, so a repository name shared with another
		// connector type does not select it.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryName,
				ERepositoryConnector.GITHUB);
		// A non-null extra parameter overrides the connector's server URL. Otherwise the "GitHub
		// Server URL" option is used.
		String serverUrl = getJobExtraParameter() != null ? getJobExtraParameter()
				: connector.getOptionValue("GitHub Server URL");
		// The toggle is read once here, so index and mode agree: either a null index with
		// DISABLED, or an opened index with ENABLED.
		boolean usePayloads = EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled();
		// The REST client is built through the GitHub App helper for this server and repository,
		// and its failures become ServiceCallException.
		GitHubDataFetchConfiguration configuration = new GitHubDataFetchConfiguration(
				new GitHubAppBasedRepositoryAccessHelper<>(serverUrl, repositoryName, storageSystem,
						ServiceCallException::new, LOGGER).createGitHubPullRequestClient(),
				usePayloads ? projectStorageSystem.openProjectIndex(GitHubWebhookPayloadIndex.class, null) : null,
				usePayloads ? EPayloadIndexAccessMode.ENABLED : EPayloadIndexAccessMode.DISABLED);
		// The filter is a default-constructed IncludeExcludeRegexSupport. The requester label
		// appears in the provider's debug log lines.
		return new GitHubMergeRequestProvider(configuration, repositoryName, new IncludeExcludeRegexSupport(),
				"merge request update");
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<GitHubPullRequest, GitHubBuildJob> createMergeRequestAnnotationTrigger() {
		// A fresh annotation trigger is returned on each call.
		return new GitHubMergeRequestAnnotationTrigger();
	}
}
