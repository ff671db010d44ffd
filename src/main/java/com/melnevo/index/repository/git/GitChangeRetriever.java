package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

import org.conqat.engine.index.shared.RepositoryException;

/** Finds the new commits of the branches of a Git repository and hands them to analysis. */
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository. */
	@StepParameterObject
	private GitRepositoryConnector connector;

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getConnectorIdentifier();
	}
}
