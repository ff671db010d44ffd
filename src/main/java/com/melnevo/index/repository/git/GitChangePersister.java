package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.conqat.engine.index.shared.RepositoryException;

/** Stores the files that a commit of a Git repository changed relative to its first parent. */
public class GitChangePersister extends RepositoryChangePersisterBase {

	/** The repository. */
	@StepParameterObject
	private GitRepositoryConnector connector;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Every call opens a new connection to the repository.
		return connector.createConnection();
	}

	@Override
	protected String getConnectionIdentifier() {
		// This is the same identifier the Git change retriever uses for this connector.
		return connector.getConnectorIdentifier();
	}
}
