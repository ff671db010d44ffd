package com.melnevo.core.migration.store;

/** The kind of storage system a storage migrator works on. */
public enum EStorageMigratorType {

	/** The migrator works on a store of each project's storage system. */
	PROJECT
}
