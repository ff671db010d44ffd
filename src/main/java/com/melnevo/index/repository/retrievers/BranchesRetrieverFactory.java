package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.git.GitBranchRetriever;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.index.schema.GlobalStorageSystem;

/** Creates the branch retriever of a connector's repository type. */
public final class BranchesRetrieverFactory {

	private BranchesRetrieverFactory() {
	}

	/**
	 * Returns the branch retriever for the repository type, {@code null} for types whose branches cannot be listed
	 * here (only Git repositories named by a local path or {@code file:} URL can).
	 */
	public static IBranchRetriever getBranchRetriever(ConnectorConfiguration connector,
			ERepositoryConnector repositoryType, GlobalStorageSystem globalStorageSystem, Logger logger) {
		// Every non-Git type gets null, so callers must handle a missing retriever.
		if (repositoryType != ERepositoryConnector.GIT) {
			logger.debug("Connector {} has no branch retriever", connector.getIdentifier());
			return null;
		}
		// The method reference satisfies IBranchRetriever, whose single method has the same
		// signature.
		return BranchesRetrieverFactory::fetchGitBranches;
	}

	/** Returns the local branches of the Git repository that the credentials' URI names. */
	private static Set<String> fetchGitBranches(boolean includeDefaultBranch, String username,
			ExternalCredentials credentials, ConnectorConfiguration connector)
			throws ProjectConfigurationException, RepositoryException {
		// Without credentials there is no location to read, so this fails as a configuration
		// error.
		if (credentials == null) {
			throw new ProjectConfigurationException("Connector " + connector.getIdentifier() + " has no credentials");
		}
		Path location = credentials.uri.startsWith("file:") ? Path.of(URI.create(credentials.uri))
				: Path.of(credentials.uri);
		Set<String> branches = new HashSet<>(GitBranchRetriever.getGitBranches(location.toUri().toString(),
				credentials.username, credentials.password));
		// The default branch is added even if the repository lacks it, e.g. before its first
		// commit.
		String defaultBranch = connector.getOptionValue("Default branch name");
		if (includeDefaultBranch && defaultBranch != null) {
			branches.add(defaultBranch);
		}
		return branches;
	}
}
