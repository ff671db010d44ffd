package com.melnevo.core.migration.store;

import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.lib.commons.factory.IFactory;

/**
 * Migrates one store of a storage system as a whole: it reads the old content and writes the new content to another
 * store, which then replaces the old one.
 */
public interface IBatchStorageMigrator {

	/**
	 * Writes the migrated content of the input store to the empty output store. The input is not changed.
	 *
	 * @param tempStoreFactory
	 *            creates empty stores for intermediate data, discarded after the migration.
	 */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException;

	/** Returns the name of the store to migrate. */
	String getStoreName();

	/** Returns the version of the storage system that the migration leads to. */
	EStorageSystemVersion getVersion();

	/** Returns the kind of storage system whose store is migrated. */
	EStorageMigratorType getType();
}
