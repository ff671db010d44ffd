package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.repository.artifact_store.IArtifactStoreClient;

import java.io.Serializable;

import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.string.StringUtils;

/**
 * A storage (e.g. an S3 bucket) that holds the uploads of the projects that name it: reached through the protocol with
 * the named credentials (whose URI is the endpoint), uploads of a project lie below
 * {@code <upload path prefix>/<project id>} in the bucket.
 *
 * @param externalStorageBackendName the unique name of the backend
 * @param credentialsName the name of the credentials in the {@code ExternalCredentialsIndex}
 * @param backendProtocol how the storage is reached
 * @param repositoryOrBucketName the bucket (or repository) of the storage
 * @param uploadPathPrefix the path below which the projects' uploads lie
 * @param useS3CredentialsProcess whether the keys come from the credentials process of the AWS profile instead of
 * the user name and password of the credentials
 */
public record ExternalStorageBackend(String externalStorageBackendName, String credentialsName,
		EExternalStorageBackendProtocol backendProtocol, String repositoryOrBucketName, String uploadPathPrefix,
		boolean useS3CredentialsProcess) implements Serializable {

	/**
	 * Checks that name, credentials (known to the provider), protocol and bucket are given; does not reach the
	 * storage.
	 */
	public void validate(IExternalCredentialsProvider credentialsProvider)
			throws ConnectorValidationException, StorageException {
		// The name is checked first because every later message includes it.
		if (StringUtils.isEmpty(externalStorageBackendName)) {
			throw new ConnectorValidationException("The external storage has no name.");
		}
		// An empty name is rejected before the provider is asked, so no lookup is made for it.
		if (StringUtils.isEmpty(credentialsName)) {
			throw new ConnectorValidationException("The external storage '%s' names no credentials."
					.formatted(externalStorageBackendName));
		}
		// This only checks that the credentials exist; their values and the storage itself are not
		// tried here.
		if (credentialsProvider.getExternalCredentials(credentialsName) == null) {
			throw new ConnectorValidationException("The credentials '%s' of the external storage '%s' do not exist."
					.formatted(credentialsName, externalStorageBackendName));
		}
		if (backendProtocol == null) {
			throw new ConnectorValidationException("The external storage '%s' names no protocol."
					.formatted(externalStorageBackendName));
		}
		// The upload path prefix is not checked, so it may be empty.
		if (StringUtils.isEmpty(repositoryOrBucketName)) {
			throw new ConnectorValidationException("The external storage '%s' names no bucket or repository."
					.formatted(externalStorageBackendName));
		}
	}

	/** Returns whether the uploads of the backend are named by revisions of the code instead of timestamps. */
	public boolean useRevisionBasedBackend() {
		// Throws NullPointerException when no protocol is set; validate rejects such backends.
		return backendProtocol.isRevisionBased();
	}

	/**
	 * Connects to the storage with a client that the factory creates and checks that the bucket can be read; fails
	 * with the reason if not.
	 */
	public void testConnection(IClientFactory clientFactory) throws ConnectorValidationException, StorageException {
		// try-with-resources closes the client even when the access check throws.
		try (IArtifactStoreClient client = clientFactory.createClient(this)) {
			client.checkBucketAccess();
		}
	}

	/** Creates the client of a backend's storage. */
	@FunctionalInterface
	public interface IClientFactory {

		/** Returns a client connected to the backend's storage. */
		IArtifactStoreClient createClient(ExternalStorageBackend backend)
				throws ConnectorValidationException, StorageException;
	}
}
