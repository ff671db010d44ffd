package com.melnevo.core.migration.store;

import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.engine.persistence.index.MetaIndex;
import org.conqat.engine.persistence.index.schema.ProjectStorageSystem;
import org.conqat.engine.persistence.store.IStore;
import org.conqat.engine.persistence.store.StorageException;
import org.conqat.engine.persistence.store.mem.InMemoryStore;
import org.conqat.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.conqat.engine.persistence.store.util.StorageUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.migrators.MigrateVersion215CommitIsolatedExternalAnalysisResults;

/**
 * Brings the storage systems to the newest {@link EStorageSystemVersion} at start. The version of a storage system is
 * kept in its {@link MetaIndex}; a storage system without one is new and so already at the newest version. Every
 * migrator for a newer version is applied in version order, each to the non-historised store it names, whose content
 * is replaced by the migrated content; then the newest version is recorded.
 */
public final class StorageMigrationRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage migrators in version order. */
	private static final List<IBatchStorageMigrator> MIGRATORS = List
			.<IBatchStorageMigrator> of(new MigrateVersion215CommitIsolatedExternalAnalysisResults()).stream()
			.sorted(Comparator.comparing(IBatchStorageMigrator::getVersion)).toList();

	/** The newest version. */
	private static final EStorageSystemVersion NEWEST_VERSION = EStorageSystemVersion
			.values()[EStorageSystemVersion.values().length - 1];

	private StorageMigrationRunner() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Migrates the storage system of every project to the newest version. */
	public static void migrateStorage(IndexLayer indexLayer) throws StorageException {
		// Each project is migrated on its own, and its version is recorded before the next project
		// starts, so a failure later on leaves the projects already done at the newest version.
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			ProjectStorageSystem storageSystem = indexLayer
					.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
			MetaIndex metaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
			// A storage system with no recorded version counts as newest, so no migrator runs on
			// it and only the version is written.
			EStorageSystemVersion version = getVersion(metaIndex);
			for (IBatchStorageMigrator migrator : MIGRATORS) {
				// Only versions strictly newer than the recorded one run, because a migrator for
				// the recorded version has already been applied. MIGRATORS is sorted, so each
				// migrator sees the layout the one before it left.
				if (migrator.getType() == EStorageMigratorType.PROJECT && migrator.getVersion().compareTo(version) > 0) {
					migrateStore(migrator, storageSystem.openStore(migrator.getStoreName(), null));
					LOGGER.info("Migrated store " + migrator.getStoreName() + " of project " + project.getInternalId()
							+ " to " + migrator.getVersion());
				}
			}
			// This is written only after every migrator of this project has returned, so an
			// exception keeps the old version and the same migrators run again at the next start.
			metaIndex.setValue(NEWEST_VERSION, EStorageSystemVersion.class);
		}
	}

	/** Returns the recorded version of the storage system of the meta index, the newest version if none is. */
	private static EStorageSystemVersion getVersion(MetaIndex metaIndex) throws StorageException {
		EStorageSystemVersion version = metaIndex.getValue(EStorageSystemVersion.class);
		if (version == null) {
			return NEWEST_VERSION;
		}
		return version;
	}

	/** Replaces the content of the store by the content the migrator makes of it. */
	private static void migrateStore(IBatchStorageMigrator migrator, IStore store) throws StorageException {
		// All of the migrated content is held in memory until it is copied back.
		IStore migrated = new InMemoryStore();
		migrator.migrate(store, migrated, InMemoryStore::new);
		// The store is cleared only after migrate has returned, so a migrator that throws leaves
		// the store untouched.
		StorageUtils.clearStore(store);
		ExceptionHandlingKeyValueCallbackBase copier = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				store.put(key, value);
			}
		};
		// An empty prefix scans every key.
		migrated.scan(new byte[0], copier);
		// The callback keeps an exception from put instead of throwing it inside the scan, so it
		// is thrown here. This stops the migration before the new version is recorded.
		copier.throwCaughtException();
	}
}
