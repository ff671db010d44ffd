package com.melnevo.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads and changes the JSON form of project configurations for the {@code ProjectVersion…} migrations. A project
 * configuration is an object whose {@code connectors} are an array of objects with the readable name of the
 * connector {@code type} and its {@code options} (option name to value in string form).
 */
final class ProjectConfigurationMigrationUtils {

	/** Property of a connector that holds the readable name of its type. */
	static final String TYPE = "type";

	/** Property of a connector that holds its options. */
	static final String OPTIONS = "options";

	/** Property of the project that holds its connectors. */
	static final String CONNECTORS = "connectors";

	/** The types of the connectors of Git-based repositories, as named before version 49. */
	static final Set<String> GIT_REPOSITORY_TYPES = Set.of("Git", "GitHub", "GitLab", "Bitbucket", "Bitbucket Server",
			"Azure DevOps Git", "Gitea", "Gerrit", "SCM-Manager");

	/** The type of the Bitbucket Server connector before version 49 renamed it. */
	static final String BITBUCKET_SERVER = "Bitbucket Server";

	/** The type of the Polarion connector. */
	static final String POLARION = "Polarion";

	private ProjectConfigurationMigrationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Parses the JSON text of a project configuration. */
	static ObjectNode parseProject(String json) throws JsonSerializationException {
		// Arrays and scalar values are rejected, because the migrations need the connectors
		// property of an object.
		if (JsonUtils.deserializeFromJson(json) instanceof ObjectNode project) {
			return project;
		}
		throw new JsonSerializationException("The project configuration is no JSON object", null);
	}

	/** Returns the connectors of the project, in configuration order. */
	static List<ObjectNode> getConnectors(ObjectNode project) {
		List<ObjectNode> connectors = new ArrayList<>();
		// A missing connectors property gives no connectors, and entries that are not objects are
		// skipped.
		for (JsonNode connector : project.path(CONNECTORS)) {
			if (connector instanceof ObjectNode connectorObject) {
				connectors.add(connectorObject);
			}
		}
		return connectors;
	}

	/** Returns the options of the connector, adding an empty object if it has none. */
	static ObjectNode getOptions(ObjectNode connector) {
		if (connector.get(OPTIONS) instanceof ObjectNode options) {
			return options;
		}
		// This adds an options object to the connector, replacing a value that is not an object.
		// The output can therefore gain an empty options object even when the migration changes
		// nothing.
		return connector.putObject(OPTIONS);
	}

	/**
	 * Applies the migration to the options of every connector whose type is one of the given ones ({@code null} for
	 * all connectors) and returns the resulting JSON text.
	 */
	static String migrateConnectorOptions(String json, Set<String> types, Consumer<ObjectNode> optionsMigration)
			throws JsonSerializationException {
		ObjectNode project = parseProject(json);
		for (ObjectNode connector : getConnectors(project)) {
			// A null set selects every connector. A connector without a type matches none of the
			// named types.
			if (types == null || types.contains(connector.path(TYPE).asText())) {
				optionsMigration.accept(getOptions(connector));
			}
		}
		// The project is always re-serialized, even when no connector matched.
		return JsonUtils.serializeToJSON(project);
	}

	/** Returns a migration of connector options that adds the option with its default value if it is missing. */
	static Consumer<ObjectNode> addOption(String optionName, String defaultValue) {
		return options -> {
			// Existing values are kept, so applying the migration twice gives the same result.
			if (!options.has(optionName)) {
				options.put(optionName, defaultValue);
			}
		};
	}

	/** Returns a migration of connector options that renames the option, keeping its value. */
	static Consumer<ObjectNode> renameOption(String oldOptionName, String newOptionName) {
		return options -> {
			if (options.has(oldOptionName)) {
				// The old value is moved under the new name and overwrites one already there.
				// Nothing happens if the old option is missing.
				options.set(newOptionName, options.remove(oldOptionName));
			}
		};
	}
}
