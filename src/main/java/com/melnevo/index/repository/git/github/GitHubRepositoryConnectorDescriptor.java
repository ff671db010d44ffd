package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.net.URI;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A connector of a GitHub repository: a Git connector whose repository ("Repository name", {@code <owner>/<name>})
 * is reached through the GitHub App installed on it on the server of "GitHub Server URL"; it is read with Git from
 * the clone URL that GitHub answers. Pull request events of the repository update its merge requests, which are voted
 * on after the analysis of their source branch's commits.
 */
@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends GitRepositoryConnectorDescriptor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The full name of the repository. */
	@ConfigExposed(name = "Repository name", description = "The repository as <owner>/<name>.", required = true)
	protected String repositoryName;

	/** The GitHub server. */
	@ConfigExposed(name = "GitHub Server URL", description = "The URL of the GitHub server.", required = true)
	protected String serverUrl;

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		// Access goes through the App installation's token, so the Git connector's "Account"
		// option is hidden.
		super(ERepositoryConnector.GITHUB);
		hideOption("Account");
	}

	/** Returns the clone URL of the repository as the GitHub App reads it. */
	@Override
	public URI getRepositoryUri() throws StorageException {
		try {
			// Every call resolves the installation, fetches a token and asks GitHub for the
			// repository. Nothing is cached here.
			String cloneUrl = new GitHubAppBasedRepositoryAccessHelper<>(serverUrl, repositoryName,
					getContext().getGlobalStorageSystem(), StorageException::new, LOGGER)
					.createGitHubRepositoriesClient()
					.getRepository(PlatformRepositoryIdentifier.fromRepositoryName(repositoryName)).cloneUrl();
			// A clone URL with a scheme, such as an https one, is used as is. Any other value is
			// taken as a local path, made absolute against the working directory.
			return cloneUrl.contains(":/") ? URI.create(cloneUrl) : Path.of(cloneUrl).toAbsolutePath().toUri();
		} catch (ServiceCallException e) {
			// Service failures are wrapped, because this method may only throw StorageException.
			throw new StorageException("Cannot read the GitHub repository " + repositoryName + ": " + e.getMessage(), e);
		}
	}

	/** Creates the triggers of the Git connector and the annotation trigger that votes on each analysed commit. */
	@Override
	protected void createTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Keeps all Git triggers and adds the annotation trigger bound to this connector.
		super.createTriggers(triggerCreator);
		triggerCreator.createTrigger(new TriggerBuilder(GitHubMergeRequestAnnotationTrigger.class, connectorIdentifier));
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		// Returns the same class as getChangeSynchronizer. If one changes, change both, so
		// triggering and synchronizing read changes alike.
		return GitHubChangeRetriever.class;
	}

	@Override
	public Class<GitHubChangeRetriever> getChangeSynchronizer() {
		return GitHubChangeRetriever.class;
	}
}
