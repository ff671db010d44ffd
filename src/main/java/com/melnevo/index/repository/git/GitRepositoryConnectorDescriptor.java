package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.net.URI;
import java.nio.file.Path;

import org.conqat.engine.index.shared.RepositoryException;
import org.conqat.engine.persistence.store.StorageException;

/**
 * A connector of a Git repository. Its account names the credentials whose location is the repository: a local path
 * or a {@code file:} URL of a working tree or bare repository, which is read in place.
 */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The credentials of the repository. */
	@ConfigExposed(name = "Account", description = "The credentials whose location is the Git repository.", required = true)
	protected AccountCredentials accountIdentifier;

	/** Constructor. */
	public GitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GIT, "main");
		autoExpose();
	}

	/** Returns the location of the repository that the account's credentials name. */
	@Override
	public URI getRepositoryUri() throws StorageException {
		ExternalCredentials credentials = getContext().getCredentialsProvider()
				.getExternalCredentials(accountIdentifier.getCredentialsName());
		if (credentials == null) {
			throw new StorageException("No credentials named '" + accountIdentifier.getCredentialsName() + "'.");
		}
		if (credentials.uri.startsWith("file:")) {
			return URI.create(credentials.uri);
		}
		return Path.of(credentials.uri).toAbsolutePath().toUri();
	}

	/** Opens the repository. */
	public GitRepositoryConnection createConnection() throws RepositoryException, StorageException {
		try {
			return new GitRepositoryConnection(connectorIdentifier, Path.of(getRepositoryUri()),
					getBranchTransformation());
		} catch (ConnectorValidationException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		try {
			getRepositoryUri();
		} catch (StorageException | IllegalArgumentException e) {
			throw new ConnectorValidationException(e.getMessage());
		}
	}
}
