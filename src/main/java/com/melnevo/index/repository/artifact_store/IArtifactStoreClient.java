package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

import java.util.List;

import org.conqat.engine.persistence.store.StorageException;

/** A client of the bucket of an artifact store (e.g. an external storage backend); closing it frees its connections. */
public interface IArtifactStoreClient extends AutoCloseable {

	/** Checks that the bucket exists and the client may read it; fails with the reason if not. */
	void checkBucketAccess() throws ConnectorValidationException;

	/** Returns the keys of the objects of the bucket that start with the prefix. */
	List<String> listKeys(String prefix) throws StorageException;

	/** Returns the content of the object with the key. */
	byte[] readObject(String key) throws StorageException;

	/** Stores the content as the object with the key, replacing one of the same key. */
	void writeObject(String key, byte[] content) throws StorageException;

	/**
	 * Redeclared without checked exceptions, so try-with-resources blocks over a client need no
	 * catch for the close.
	 */
	@Override
	void close();
}
