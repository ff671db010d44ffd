package com.melnevo.core.migration;

import java.util.Arrays;
import java.util.List;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Migrates a JSON object by parsing it once, applying a list of {@link IJsonMigration}s in order and serializing the
 * result.
 */
public class JsonMigrator implements IJsonMigrator {

	/** Migrator that leaves the JSON text unchanged. */
	public static final JsonMigrator NO_OP_MIGRATOR = new JsonMigrator(List.of());

	/** The migrations in the order they are applied. */
	private final List<IJsonMigration> migrations;

	/** Constructor. */
	public JsonMigrator(List<? extends IJsonMigration> migrations) {
		// Copied into an immutable list, so later changes to the caller's list do not alter the
		// steps; null elements are rejected here.
		this.migrations = List.copyOf(migrations);
	}

	/** Constructor. */
	public JsonMigrator(IJsonMigration... migrations) {
		this(Arrays.asList(migrations));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Without migrations the text is returned as it is, so it is not reformatted.
	 */
	@Override
	public String migrate(String json) throws MigrationException {
		if (migrations.isEmpty()) {
			return json;
		}
		JsonNode node;
		try {
			node = JsonUtils.deserializeFromJson(json);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
		// Migrations work only on an ObjectNode, so an array or scalar at the top level is
		// rejected before any step runs.
		if (!(node instanceof ObjectNode object)) {
			throw new MigrationException("Expected a JSON object but got: " + node.getNodeType());
		}
		for (IJsonMigration migration : migrations) {
			// Each step sees the changes made by the steps before it on the same tree.
			migration.migrateJson(object);
		}
		return JsonUtils.serializeToJSON(object);
	}
}
