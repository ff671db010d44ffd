package com.melnevo.index.external.input.external_storage;

/** The protocols through which the server reaches an {@link ExternalStorageBackend}. */
public enum EExternalStorageBackendProtocol {

	/** An S3 bucket (AWS or an S3-compatible store), reached at the URI of the backend's credentials. */
	S3(false);

	/** Whether the uploads of the protocol's storages are named by revisions of the code instead of timestamps. */
	private final boolean revisionBased;

	/**
	 * S3 passes false, so uploads of S3 storages are named by timestamps.
	 */
	EExternalStorageBackendProtocol(boolean revisionBased) {
		this.revisionBased = revisionBased;
	}

	/** Returns whether the uploads are named by revisions of the code instead of timestamps. */
	public boolean isRevisionBased() {
		// Fixed per protocol constant, not per backend.
		return revisionBased;
	}
}
