package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.net.URI;
import java.net.URISyntaxException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/** Creates the clients of artifact stores. */
public final class ArtifactStoreUtils {

	private ArtifactStoreUtils() {
	}

	/**
	 * Returns a client of the backend's bucket for the backend's protocol. For S3, a credentials URI is the endpoint
	 * (addressed path-style, else AWS itself), the user name and password are access key and secret key unless the
	 * backend takes its keys from the credentials process of the AWS profile. The index layer is the storage of the
	 * server; no protocol needs it yet.
	 */
	public static IArtifactStoreClient getClientForProtocol(ExternalStorageBackend backend,
			ExternalCredentials credentials, IndexLayer indexLayer) throws ConnectorValidationException {
		return switch (backend.backendProtocol()) {
		case S3 -> new S3ArtifactStoreClient(createS3Client(credentials, backend.useS3CredentialsProcess()),
				backend.repositoryOrBucketName());
		};
	}

	/** Creates the S3 client reaching the credentials' endpoint with their keys. */
	private static S3Client createS3Client(ExternalCredentials credentials, boolean useCredentialsProcess)
			throws ConnectorValidationException {
		AwsCredentialsProvider credentialsProvider;
		if (useCredentialsProcess) {
			credentialsProvider = ProfileCredentialsProvider.create();
		} else {
			if (credentials.username == null || credentials.password == null) {
				throw new ConnectorValidationException(
						"The credentials '%s' have no access key (user name) and secret key (password)."
								.formatted(credentials.name));
			}
			credentialsProvider = StaticCredentialsProvider
					.create(AwsBasicCredentials.create(credentials.username, credentials.password));
		}
		S3ClientBuilder builder = S3Client.builder().region(Region.US_EAST_1).credentialsProvider(credentialsProvider);
		if (credentials.uri != null && !credentials.uri.isBlank()) {
			try {
				builder.endpointOverride(new URI(credentials.uri.trim())).forcePathStyle(true);
			} catch (URISyntaxException e) {
				throw new ConnectorValidationException(
						"The URI of the credentials '%s' is invalid: %s".formatted(credentials.name, e.getMessage()));
			}
		}
		return builder.build();
	}
}
