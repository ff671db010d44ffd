package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.net.URI;
import java.nio.file.Path;

import org.conqat.engine.persistence.store.StorageException;

/**
 * A connector of a Git repository. Its account names the credentials whose location is the repository: a local path
 * or a {@code file:} URL of a working tree or bare repository, which is read in place by the Git change retriever,
 * change persister and content updater.
 */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The credentials of the repository. */
	@ConfigExposed(name = "Account", description = "The credentials whose location is the Git repository.", required = true)
	protected AccountCredentials accountIdentifier;

	/** Constructor. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
	}

	/** Constructor for a connector type whose repository is read with Git. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector connectorType) {
		super(connectorType, "main");
		autoExpose();
	}

	/** Returns the location of the repository that the account's credentials name. */
	@Override
	public URI getRepositoryUri() throws StorageException {
		// The credentials are looked up by name on every call. Nothing is cached, so a renamed or
		// deleted credential shows up at the next call.
		ExternalCredentials credentials = getContext().getCredentialsProvider()
				.getExternalCredentials(accountIdentifier.getCredentialsName());
		if (credentials == null) {
			throw new StorageException("No credentials named '" + accountIdentifier.getCredentialsName() + "'.");
		}
		// A file: URL is taken as given. Anything else is read as a local path.
		if (credentials.uri.startsWith("file:")) {
			return URI.create(credentials.uri);
		}
		return Path.of(credentials.uri).toAbsolutePath().toUri();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return GitChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GitChangePersister.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return GitContentUpdater.class;
	}

	/** Sets the parameters that the triggers of Git connectors share. */
	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Trigger parameters and configureIndices must use the same connector identifier.
		// Otherwise the triggers name stores that were never created.
		setCommonParametersForGitConnectors(triggerBuilder, connectorIdentifier);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/** Returns the class of the step that finds the repository's new revisions. */
	public Class<? extends GitChangeRetriever> getChangeSynchronizer() {
		return GitChangeRetriever.class;
	}

	/** Returns the repository as the triggers of the connector with the identifier read it. */
	public GitRepositoryConnector createRepositoryConnector(String connectorIdentifier) throws StorageException {
		// The string form of getRepositoryUri is an absolute file: URI, which is what
		// createConnection expects. The identifier passed in is used instead of the descriptor's
		// own.
		return new GitRepositoryConnector(connectorIdentifier, getRepositoryUri().toString(),
				StringValuePairListOptionDescriptor.getValueAsString(branchTransformation), defaultBranchName);
	}

	/**
	 * Sets the parameters that the triggers of connectors whose repository is read with Git share: the connector's
	 * identifier and the stores of its commit tree, changes, repository information and cross-repository merge request
	 * source branches.
	 */
	public static void setCommonParametersForGitConnectors(TriggerBuilder triggerBuilder, String connectorIdentifier) {
		triggerBuilder.setTriggerParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER,
				connectorIdentifier);
		// Each store name is the index name, "-" and the identifier. For connector "app" this
		// gives "git-repository-info-app". The names must stay equal to those in
		// createGitRepositoryIndices.
		triggerBuilder.setDynamicIndexName(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorIdentifier));
		triggerBuilder.setDynamicIndexName(RepositoryChangeIndex.class,
				RepositoryChangeIndex.createIndexName(connectorIdentifier));
		triggerBuilder.setDynamicIndexName(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		triggerBuilder.setDynamicIndexName(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// This creates the Git stores after those of the base class, under the names the triggers
		// get from setCommonParametersForGitConnectors.
		createGitRepositoryIndices(indexCreator, connectorIdentifier);
	}

	/**
	 * Creates the project indexes of a connector whose repository is read with Git, under the store names that
	 * {@link #setCommonParametersForGitConnectors(TriggerBuilder, String)} gives its triggers.
	 */
	public static void createGitRepositoryIndices(IIndexCreator indexCreator, String connectorIdentifier) {
		indexCreator.createIndex(CommitTreeIndex.class, CommitTreeIndex.createIndexName(connectorIdentifier));
		indexCreator.createIndex(RepositoryChangeIndex.class, RepositoryChangeIndex.createIndexName(connectorIdentifier));
		indexCreator.createIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		indexCreator.createIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		try {
			// This only resolves the location; it does not check that a repository exists there.
			// An invalid path raises InvalidPathException, which is an IllegalArgumentException
			// and so is caught.
			getRepositoryUri();
		} catch (StorageException | IllegalArgumentException e) {
			throw new ConnectorValidationException(e.getMessage());
		}
	}
}
