package org.conqat.engine.persistence.index.schema;

/** Options for the store of an index. */
public enum EStorageOption {

	/** The store is not reset when a project's analysis is rolled back. */
	NO_ROLLBACK
}
