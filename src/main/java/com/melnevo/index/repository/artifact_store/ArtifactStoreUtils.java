package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.net.URI;
import java.net.URISyntaxException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/** Creates the clients of artifact stores. */
public final class ArtifactStoreUtils {

	/** The system property with the endpoint of the S3-compatible API of Google Cloud Storage. */
	public static final String GCS_ENDPOINT_PROPERTY = "com.melnevo.gcs.endpoint";

	/** The endpoint of the S3-compatible API of Google Cloud Storage. */
	private static final String GCS_DEFAULT_ENDPOINT = "https://storage.googleapis.com";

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
		// A switch expression must cover every protocol, so a new protocol does not compile until
		// it gets a case here.
		return switch (backend.backendProtocol()) {
		case S3 -> new S3ArtifactStoreClient(createS3Client(credentials, backend.useS3CredentialsProcess()),
				backend.repositoryOrBucketName());
		};
	}

	/**
	 * Creates the S3 client reaching the credentials' endpoint with their keys. Credentials whose URI is a Google Cloud
	 * Storage URI ({@code gs://<bucket>}) reach the S3-compatible API of Google Cloud Storage at the endpoint of the
	 * system property {@value #GCS_ENDPOINT_PROPERTY} (default {@value #GCS_DEFAULT_ENDPOINT}), with the HMAC keys of
	 * the credentials or, if they have none, those of the AWS SDK's default credentials chain.
	 */
	private static S3Client createS3Client(ExternalCredentials credentials, boolean useCredentialsProcess)
			throws ConnectorValidationException {
		AwsCredentialsProvider credentialsProvider;
		boolean gcs = credentials.uri != null && credentials.uri.startsWith("gs://");
		// This is checked before the credentials process, so a Google Cloud Storage connector
		// without user name uses the default chain whatever the flag says.
		if (gcs && credentials.username == null) {
			credentialsProvider = DefaultCredentialsProvider.builder().build();
		} else if (useCredentialsProcess) {
			// User name and password are not used here.
			credentialsProvider = ProfileCredentialsProvider.create();
		} else {
			// Both keys are needed. A missing one fails validation, naming the credentials.
			if (credentials.username == null || credentials.password == null) {
				throw new ConnectorValidationException(
						"The credentials '%s' have no access key (user name) and secret key (password)."
								.formatted(credentials.name));
			}
			credentialsProvider = StaticCredentialsProvider
					.create(AwsBasicCredentials.create(credentials.username, credentials.password));
		}
		// Every client gets the same fixed region, whichever endpoint it reaches.
		S3ClientBuilder builder = S3Client.builder().region(Region.US_EAST_1).credentialsProvider(credentialsProvider);
		if (gcs) {
			// For Google Cloud Storage the credentials' URI is not the endpoint.
			builder.endpointOverride(URI.create(System.getProperty(GCS_ENDPOINT_PROPERTY, GCS_DEFAULT_ENDPOINT)))
					.forcePathStyle(true);
		} else if (credentials.uri != null && !credentials.uri.isBlank()) {
			try {
				// Surrounding whitespace is dropped. An unparsable URI fails validation with the
				// parser's message.
				builder.endpointOverride(new URI(credentials.uri.trim())).forcePathStyle(true);
			} catch (URISyntaxException e) {
				throw new ConnectorValidationException(
						"The URI of the credentials '%s' is invalid: %s".formatted(credentials.name, e.getMessage()));
			}
		}
		return builder.build();
	}
}
