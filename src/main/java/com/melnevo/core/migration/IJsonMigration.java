package com.melnevo.core.migration;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** One step of a {@link JsonMigrator}: changes the parsed JSON object in place. */
@FunctionalInterface
public interface IJsonMigration {

	/** Changes the given JSON object in place. */
	void migrateJson(ObjectNode json);
}
