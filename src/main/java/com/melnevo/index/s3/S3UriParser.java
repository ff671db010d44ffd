package com.melnevo.index.s3;

import java.net.URI;

/**
 * Reads the bucket of an object store URI of the form {@code <scheme>://<bucket>/<key>}, e.g. {@code s3://reports}
 * or, for Google Cloud Storage, {@code gs://reports/uploads}.
 */
public final class S3UriParser {

	/** The bucket. */
	private final String bucket;

	private S3UriParser(String bucket) {
		this.bucket = bucket;
	}

	/** Parses the URI; fails with an {@link IllegalArgumentException} if it names no bucket. */
	public static S3UriParser parseUri(URI uri) {
		// A URI such as s3:reports has a scheme but no authority, and /reports has no scheme. Both
		// fail here instead of yielding a null bucket.
		if (uri.getScheme() == null || uri.getAuthority() == null) {
			throw new IllegalArgumentException("'" + uri + "' is no URI of the form <scheme>://<bucket>/<key>.");
		}
		return new S3UriParser(uri.getAuthority());
	}

	/** Returns the bucket. */
	public String getBucket() {
		return bucket;
	}
}
