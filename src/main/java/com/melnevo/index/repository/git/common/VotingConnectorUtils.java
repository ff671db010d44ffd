package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.EnumSet;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Tells the connectors of code collaboration platforms, which vote on merge requests. */
public final class VotingConnectorUtils {

	/** The connector types that vote. */
	private static final Set<ERepositoryConnector> VOTING_CONNECTORS = EnumSet.of(ERepositoryConnector.GITHUB,
			ERepositoryConnector.GITLAB, ERepositoryConnector.BITBUCKET, ERepositoryConnector.BITBUCKET_SERVER,
			ERepositoryConnector.GITEA, ERepositoryConnector.SCM_MANAGER, ERepositoryConnector.AZURE_DEVOPS_GIT,
			ERepositoryConnector.GERRIT, ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);

	private VotingConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the connector votes on merge requests. */
	public static boolean isVotingConnector(ConnectorConfiguration connector) {
		// A connector without a repository type counts as not voting.
		return connector.getRepositoryType().filter(VOTING_CONNECTORS::contains).isPresent();
	}
}
