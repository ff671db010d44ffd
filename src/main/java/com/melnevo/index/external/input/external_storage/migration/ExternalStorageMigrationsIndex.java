package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.util.Optional;

import org.conqat.engine.index.shared.InternalProjectId;
import org.conqat.engine.persistence.index.IGlobalIndex;
import org.conqat.engine.persistence.index.Index;
import org.conqat.engine.persistence.index.ValueIndex;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;

/** Keeps, per project, the external storage backend that its uploads are migrated to. */
@Index(name = ExternalStorageMigrationsIndex.NAME, valueClasses = ExternalStorageBackend.class)
public class ExternalStorageMigrationsIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "external-storage-migrations";

	/** The migration targets by internal project id. */
	private final ValueIndex<ExternalStorageBackend> delegate;

	/** Constructor. */
	public ExternalStorageMigrationsIndex(IStore store) {
		// Values are whole backends, not backend names. A later change in the backend index does
		// not reach a stored migration target.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the backend the project's uploads are migrated to, if the project migrates. */
	public Optional<ExternalStorageBackend> getMigrationTarget(InternalProjectId projectId) throws StorageException {
		// Keys are the project id's string form, as written by setMigrating.
		return Optional.ofNullable(delegate.getValue(projectId.toString()));
	}

	/** Records that the project's uploads are migrated to the backend. */
	public void setMigrating(InternalProjectId projectId, ExternalStorageBackend target) throws StorageException {
		// Replaces any earlier target of the project.
		delegate.setValue(projectId.toString(), target);
	}
}
