package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.engine.core.pattern.StringTransformation;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.collections.PairList;

/**
 * The options that connectors of version control repositories share: the identifier of the repository, its default
 * branch, how often it is polled, how branch names are transformed and which files are analysed.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** The type of the connector. */
	private final ERepositoryConnector connectorType;

	/** The identifier of the repository within the project. */
	@ConfigExposed(name = "Repository identifier", description = "Identifies the repository within the project.", required = true)
	protected String connectorIdentifier;

	/** The default branch. */
	@ConfigExposed(name = "Default branch name", description = "The branch that the project shows first.", required = true)
	protected String defaultBranchName;

	/** The seconds between two polls of the repository. */
	@ConfigExposed(name = "Polling interval", description = "Seconds between two polls of the repository for new commits.")
	protected int pollingIntervalSeconds = 60;

	/** Regular expressions and their replacements that transform the repository's branch names. */
	@ConfigExposed(name = "Branch transformation", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regular expressions, each with its replacement, applied to the branch names of the repository.", multilineText = true)
	protected PairList<String, String> branchTransformation = new PairList<>();

	/** Ant patterns of the files that are analysed. */
	@ConfigExposed(name = "Included file names", description = "Ant patterns of the files that are analysed.", multilineText = true)
	protected final List<String> codeIncludePatterns = new ArrayList<>(List.of("**"));

	/** Ant patterns of the files that are not analysed. */
	@ConfigExposed(name = "Excluded file names", description = "Ant patterns of the files that are not analysed.", multilineText = true)
	protected final List<String> codeExcludePatterns = new ArrayList<>();

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		this.connectorType = connectorType;
		this.defaultBranchName = defaultBranchName;
	}

	@Override
	public String getName() {
		return connectorType.getReadableName();
	}

	/** Returns the identifier of the repository within the project. */
	public String getRepositoryIdentifier() {
		return connectorIdentifier;
	}

	/** Returns the location of the repository. */
	public abstract URI getRepositoryUri() throws StorageException;

	/** Returns the transformation of the repository's branch names. */
	public StringTransformation getBranchTransformation() throws ConnectorValidationException {
		try {
			return StringTransformation.fromStringPairs(branchTransformation);
		} catch (ConQATException e) {
			throw new ConnectorValidationException(e.getMessage());
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		getBranchTransformation();
		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("The polling interval must be positive.");
		}
	}
}
