package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/** Migrates project configurations to version 49, which renames the connector "Bitbucket Server" to "Bitbucket Data Center". */
public final class ProjectVersion49RenameBitbucketServerToDataCenter {

	private ProjectVersion49RenameBitbucketServerToDataCenter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// This changes the connector's type field, not its options, so it walks the connectors
		// itself instead of using migrateConnectorOptions.
		ObjectNode project = ProjectConfigurationMigrationUtils.parseProject(json);
		for (ObjectNode connector : ProjectConfigurationMigrationUtils.getConnectors(project)) {
			if (ProjectConfigurationMigrationUtils.BITBUCKET_SERVER
					.equals(connector.path(ProjectConfigurationMigrationUtils.TYPE).asText())) {
				// The new type name comes from the enum, so it follows the name the connector enum
				// uses.
				connector.put(ProjectConfigurationMigrationUtils.TYPE,
						ERepositoryConnector.BITBUCKET_SERVER.getReadableName());
			}
		}
		return JsonUtils.serializeToJSON(project);
	}
}
