/*
 * Binds one S3 client to one bucket and implements the artifact store operations on it: each
 * request names the bucket, and SDK failures become ConnectorValidationException for the access
 * check or StorageException, with the cause, for listing, reading and writing. Closing this client
 * closes the S3 client.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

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
			// A HEAD request on the bucket answers without a body, so it only checks that the
			// bucket exists and is accessible.
			client.headBucket(request -> request.bucket(bucketName));
		} catch (S3Exception e) {
			// S3Exception must be caught before SdkException, its superclass; the status code
			// tells a missing bucket (404) from denied access (403).
			throw new ConnectorValidationException(
					"Cannot access bucket '%s' (HTTP %d).".formatted(bucketName, e.statusCode()));
		} catch (SdkException e) {
			throw new ConnectorValidationException(
					"Cannot reach bucket '%s': %s".formatted(bucketName, e.getMessage()));
		}
	}

	@Override
	public List<String> listKeys(String prefix) throws StorageException {
		try {
			// The paginator fetches further pages as the stream is consumed, so toList gathers
			// keys across all pages, and failures on later pages are caught here too.
			return client.listObjectsV2Paginator(request -> request.bucket(bucketName).prefix(prefix)).contents()
					.stream().map(S3Object::key).toList();
		} catch (SdkException e) {
			throw new StorageException("Cannot list bucket '%s': %s".formatted(bucketName, e.getMessage()), e);
		}
	}

	@Override
	public byte[] readObject(String key) throws StorageException {
		try {
			// The whole object is held in memory.
			return client.getObjectAsBytes(request -> request.bucket(bucketName).key(key)).asByteArray();
		} catch (SdkException e) {
			throw new StorageException("Cannot read '%s' of bucket '%s': %s".formatted(key, bucketName,
					e.getMessage()), e);
		}
	}

	@Override
	public void writeObject(String key, byte[] content) throws StorageException {
		try {
			client.putObject(request -> request.bucket(bucketName).key(key), RequestBody.fromBytes(content));
		} catch (SdkException e) {
			throw new StorageException("Cannot write '%s' to bucket '%s': %s".formatted(key, bucketName,
					e.getMessage()), e);
		}
	}

	@Override
	public void close() {
		// Closing this client also closes the S3 client it was given, so no other user may still
		// need it.
		client.close();
	}
}
