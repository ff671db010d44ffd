package com.melnevo.service.repository;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.conqat.engine.index.shared.PublicProjectId;
import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Opens the Git repository of a connector for services, as the connector's analysis steps open it. Repositories are
 * named by a path or a {@code file:} URL and read in place, so no clone is kept in the project's storage.
 */
public final class GitRepositoryConnectorUtils {

	/**
	 * The class only has static methods.
	 */
	private GitRepositoryConnectorUtils() {
		// Throwing here means even a reflective call cannot create an instance.
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the repository of the connector with the identifier, with the parameters that its triggers get. The
	 * project's storage (the connector's repository information, the project, the index layer) is not needed for a
	 * repository that is read in place.
	 */
	public static GitRepositoryConnector createGitRepositoryConnector(GitRepositoryConnectorDescriptor descriptor,
			GitRepositoryInfoIndex gitInfoIndex, PublicProjectId projectId, String connectorIdentifier,
			IndexLayer indexLayer) throws StorageException {
		// Only the identifier reaches the descriptor. The info index, project id and index layer
		// do not change the result, because the repository is read in place.
		return descriptor.createRepositoryConnector(connectorIdentifier);
	}

	/** Opens the repository of the connector; the caller closes the connection. */
	public static GitRepositoryConnection createGitRepositoryConnection(GitRepositoryConnector connector,
			IndexLayer indexLayer) throws RepositoryException {
		// The returned connection belongs to the caller. Each call opens it through the connector,
		// so the index layer does not decide what is opened.
		return connector.createConnection();
	}
}
