package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.net.URI;
import java.nio.file.Path;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.index.shared.RepositoryException;

/**
 * The Git repository that the analysis steps of a Git connector read, as their trigger parameters describe it.
 */
public class GitRepositoryConnector {

	/** The trigger parameter with the location of the repository. */
	public static final String REPOSITORY_URI_PARAMETER = "repository-uri";

	/** The trigger parameter with the default branch of the connector. */
	public static final String DEFAULT_BRANCH_PARAMETER = "default-branch-name";

	/** The identifier of the connector. */
	@StepParameter(ChangePersisterAnalysisStep.CONNECTOR_IDENTIFIER_PARAMETER)
	private String connectorIdentifier;

	/** The location of the repository. */
	@StepParameter(REPOSITORY_URI_PARAMETER)
	private String repositoryUri;

	/** The branch transformation in option form. */
	@StepParameter(value = RepositoryConnectorDescriptorBase.BRANCH_TRANSFORMATION_PARAMETER, optional = true)
	private String branchTransformation = "";

	/** The default branch of the connector. */
	@StepParameter(DEFAULT_BRANCH_PARAMETER)
	private String defaultBranchName;

	/** Constructor for analysis steps, which set the fields from their trigger parameters. */
	public GitRepositoryConnector() {
	}

	/** Constructor with the parameters that the connector's triggers get. */
	public GitRepositoryConnector(String connectorIdentifier, String repositoryUri, String branchTransformation,
			String defaultBranchName) {
		this.connectorIdentifier = connectorIdentifier;
		// The location must be the text of an absolute file: URI, because createConnection turns
		// it back into a path with Path.of(URI).
		this.repositoryUri = repositoryUri;
		this.branchTransformation = branchTransformation;
		this.defaultBranchName = defaultBranchName;
	}

	/** Returns the parameters that every repository connector has. */
	public BaseParameters getBaseParameters() {
		// The connector identifier travels here under the name connectionIdentifier.
		return new BaseParameters(connectorIdentifier, defaultBranchName);
	}

	/** Returns the identifier of the connector. */
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** Opens the repository. */
	public GitRepositoryConnection createConnection() throws RepositoryException {
		try {
			// Only these two checked exceptions become a RepositoryException. A malformed or
			// non-file location fails at URI.create or Path.of with an unchecked
			// IllegalArgumentException instead.
			StringTransformation transformation = StringTransformation
					.fromStringPairs(StringValuePairListOptionDescriptor.parseFromString(branchTransformation));
			return new GitRepositoryConnection(connectorIdentifier, Path.of(URI.create(repositoryUri)), transformation,
					defaultBranchName);
		} catch (ConQATException | ProjectConfigurationException e) {
			// The cause is kept, so callers handle a single checked exception and still see the
			// parse error.
			throw new RepositoryException("Invalid branch transformation: " + e.getMessage(), e);
		}
	}

	/** The parameters that every repository connector has. */
	public static final class BaseParameters {

		/** The identifier of the connector. */
		private final String connectionIdentifier;

		/** The default branch of the connector. */
		private final String defaultBranchName;

		private BaseParameters(String connectionIdentifier, String defaultBranchName) {
			this.connectionIdentifier = connectionIdentifier;
			this.defaultBranchName = defaultBranchName;
		}

		/** Returns the identifier of the connector. */
		public String getConnectionIdentifier() {
			return connectionIdentifier;
		}

		/** Returns the default branch of the connector. */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}
	}
}
