package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

/** A client of the bucket of an artifact store (e.g. an external storage backend); closing it frees its connections. */
public interface IArtifactStoreClient extends AutoCloseable {

	/** Checks that the bucket exists and the client may read it; fails with the reason if not. */
	void checkBucketAccess() throws ConnectorValidationException;

	@Override
	void close();
}
