package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Migrates project configurations to version 50, which removes the connectors whose source files are the external
 * storage: the connectors of the reserved repository identifier {@value #EXTERNAL_STORAGE_REPOSITORY_IDENTIFIER}, which
 * the project configuration hook of the external storage creates anew for projects that use it.
 */
public final class ProjectVersion50RemoveExternalStorageConnectors {

	/**
	 * The repository identifier of the external storage connectors (as {@code ExternalStorageConstants} has it, which
	 * is not in the build yet).
	 */
	private static final String EXTERNAL_STORAGE_REPOSITORY_IDENTIFIER = "external-analysis-data";

	/** The connector option that holds the repository identifier. */
	private static final String REPOSITORY_IDENTIFIER_OPTION = "Repository identifier";

	private ProjectVersion50RemoveExternalStorageConnectors() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		ObjectNode project = ProjectConfigurationMigrationUtils.parseProject(json);
		// The pattern match skips projects whose connectors field is absent or is not an array.
		if (project.get(ProjectConfigurationMigrationUtils.CONNECTORS) instanceof ArrayNode connectors) {
			// Walks backwards so that removing index i does not shift the connectors still to be
			// visited.
			for (int i = connectors.size() - 1; i >= 0; i--) {
				// path never yields null. A connector without options or without the identifier
				// gives a missing node whose text is empty, which never equals the reserved
				// identifier, so that connector is kept.
				JsonNode identifier = connectors.get(i).path(ProjectConfigurationMigrationUtils.OPTIONS)
						.path(REPOSITORY_IDENTIFIER_OPTION);
				if (EXTERNAL_STORAGE_REPOSITORY_IDENTIFIER.equals(identifier.asText())) {
					connectors.remove(i);
				}
			}
		}
		return JsonUtils.serializeToJSON(project);
	}
}
