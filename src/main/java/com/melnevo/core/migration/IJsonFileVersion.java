package com.melnevo.core.migration;

/**
 * A version of the JSON file format of objects of type {@code T} (e.g. exported configurations). Implemented by
 * enums whose constants are the versions in ascending order; files are written in the format of the last one
 * (see {@link MelnevoVersionContainer}). A file of an older version is brought up to date by applying, in order,
 * the migrator of every later version.
 */
public interface IJsonFileVersion<T> {

	/**
	 * Returns the migrator that turns the given JSON, which is in the format of the previous version, into the format
	 * of this version. The JSON is passed so that the migrator can depend on its content (e.g. the languages of an
	 * analysis profile).
	 */
	IJsonMigrator getMigrator(String json) throws MigrationException;
}
