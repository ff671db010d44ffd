package com.melnevo.core.migration.store;

/**
 * The versions of the layout of the storage systems, oldest first. Each version after the first is reached by the
 * storage migrators that name it; a new storage system starts at the newest version.
 */
public enum EStorageSystemVersion {

	/** The layout written before any storage migration. */
	STORAGE_SYSTEM_INITIAL,

	/** The external analysis results are stored per commit instead of in a branched store. */
	STORAGE_SYSTEM_V215
}
