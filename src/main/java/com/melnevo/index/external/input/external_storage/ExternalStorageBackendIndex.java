package com.melnevo.index.external.input.external_storage;

import java.util.List;
import java.util.Optional;

import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** Keeps the {@link ExternalStorageBackend}s by name. */
@Index(name = ExternalStorageBackendIndex.NAME, valueClasses = ExternalStorageBackend.class)
public class ExternalStorageBackendIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "external-storage-backends";

	/** The backends by name. */
	private final ValueIndex<ExternalStorageBackend> delegate;

	/** Constructor. */
	public ExternalStorageBackendIndex(IStore store) {
		// Stores whole backend values, keyed by name.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the backend with the name, if there is one. */
	public Optional<ExternalStorageBackend> getExternalStorageBackend(String name) throws StorageException {
		return Optional.ofNullable(delegate.getValue(name));
	}

	/** Returns all backends, ordered by name. */
	public List<ExternalStorageBackend> getAllExternalStorageBackends() throws StorageException {
		// The empty prefix matches every key, so this returns all backends, ordered by name.
		return delegate.getEntriesStartingWith("").extractSecondList();
	}

	/** Stores the backend under its name, replacing one of the same name. */
	public void setExternalStorageBackend(ExternalStorageBackend backend) throws StorageException {
		// The key comes from the backend itself. A backend stored under a new name becomes a
		// second entry, and the old one stays.
		delegate.setValue(backend.externalStorageBackendName(), backend);
	}

	/** Removes the backend of the backend's name. */
	public void deleteExternalStorageBackend(ExternalStorageBackend backend) throws StorageException {
		// Only the name is used. Whatever is stored under it is removed, even if its other fields
		// differ.
		delegate.removeValue(backend.externalStorageBackendName());
	}
}
