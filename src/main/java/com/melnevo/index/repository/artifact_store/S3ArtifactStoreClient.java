package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Exception;

/** The client of an S3 bucket. */
public class S3ArtifactStoreClient implements IArtifactStoreClient {

	/** The S3 client. */
	private final S3Client client;

	/** The bucket. */
	private final String bucketName;

	/** Constructor. */
	public S3ArtifactStoreClient(S3Client client, String bucketName) {
		this.client = client;
		this.bucketName = bucketName;
	}

	@Override
	public void checkBucketAccess() throws ConnectorValidationException {
		try {
			client.headBucket(request -> request.bucket(bucketName));
		} catch (S3Exception e) {
			throw new ConnectorValidationException(
					"Cannot access bucket '%s' (HTTP %d).".formatted(bucketName, e.statusCode()));
		} catch (SdkException e) {
			throw new ConnectorValidationException(
					"Cannot reach bucket '%s': %s".formatted(bucketName, e.getMessage()));
		}
	}

	@Override
	public void close() {
		client.close();
	}
}
