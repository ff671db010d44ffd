package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.conqat.engine.index.shared.RepositoryException;

/** Lists the branches of the repository of a connector. */
public interface IBranchRetriever {

	/**
	 * Returns the names of the repository's branches, read with the credentials for the user; with
	 * {@code includeDefaultBranch} the connector's default branch is among them even if the repository lacks it.
	 */
	Set<String> fetchBranches(boolean includeDefaultBranch, String username, ExternalCredentials credentials,
			ConnectorConfiguration connector) throws ProjectConfigurationException, RepositoryException;
}
