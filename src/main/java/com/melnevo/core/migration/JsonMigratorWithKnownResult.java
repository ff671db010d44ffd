package com.melnevo.core.migration;

import org.conqat.engine.commons.util.JsonUtils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Migrator for a version whose migration was already carried out while the migrator was built: it returns that
 * result whatever it is given.
 */
public class JsonMigratorWithKnownResult implements IJsonMigrator {

	/** The migrated JSON text. */
	private final String result;

	/** Constructor. */
	public JsonMigratorWithKnownResult(String result) {
		this.result = result;
	}

	/** Constructor for a result that is still a JSON tree. */
	public JsonMigratorWithKnownResult(JsonNode result) {
		this(JsonUtils.serializeToJSON(result));
	}

	@Override
	public String migrate(String json) {
		// The input is ignored. This is only correct when the migrator is applied to the very text
		// it was built from.
		return result;
	}
}
