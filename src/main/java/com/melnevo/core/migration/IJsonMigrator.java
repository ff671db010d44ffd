package com.melnevo.core.migration;

/** Migrates a JSON text from one version of its file format to the next. */
public interface IJsonMigrator {

	/** Returns the migrated form of the given JSON text. */
	String migrate(String json) throws MigrationException;
}
