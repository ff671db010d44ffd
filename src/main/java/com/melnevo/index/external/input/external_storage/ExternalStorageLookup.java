package com.melnevo.index.external.input.external_storage;

import java.util.Optional;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.store.StorageException;

/** Finds the external storage backends that projects store their uploads in. */
public class ExternalStorageLookup {

	/** The instance. */
	private static final ExternalStorageLookup INSTANCE = new ExternalStorageLookup();

	/**
	 * The only instance is INSTANCE.
	 */
	private ExternalStorageLookup() {
	}

	/** Returns the instance. */
	public static ExternalStorageLookup getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the backend of the name that the project is to use, if the index holds it. Backends are server-wide, so
	 * every project may use any of them.
	 */
	public Optional<ExternalStorageBackend> getStorageBackend(InternalProjectId projectId, String backendName,
			ExternalStorageBackendIndex index) throws StorageException {
		// Only the name decides; the project id does not change the result.
		return index.getExternalStorageBackend(backendName);
	}
}
