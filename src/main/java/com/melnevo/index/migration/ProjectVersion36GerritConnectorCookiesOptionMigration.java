package com.melnevo.index.migration;

import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 36: the Gerrit connector can send cookies with its requests. The new
 * option gets its default, no cookies.
 */
public final class ProjectVersion36GerritConnectorCookiesOptionMigration {

	private ProjectVersion36GerritConnectorCookiesOptionMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The type is matched by the literal "Gerrit" rather than a shared constant. The empty
		// value is the default the class comment describes.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, Set.of("Gerrit"),
				ProjectConfigurationMigrationUtils.addOption("Cookies", ""));
	}
}
