package com.melnevo.index.external.input.external_storage;

/** The protocols through which the server reaches an {@link ExternalStorageBackend}. */
public enum EExternalStorageBackendProtocol {

	/** An S3 bucket (AWS or an S3-compatible store), reached at the URI of the backend's credentials. */
	S3
}
