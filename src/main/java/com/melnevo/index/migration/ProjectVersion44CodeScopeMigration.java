package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

/**
 * Migrates project configurations to version 44, which adds the code scope as an option of the branch configuration
 * of the Git-based repository connectors: the option "Code scope" names the code scope whose analysis profile their
 * branches are analysed with. Existing connectors get the default code scope, the one projects without code scopes
 * have.
 */
public final class ProjectVersion44CodeScopeMigration {

	/** The new option. */
	private static final String CODE_SCOPE_OPTION = "Code scope";

	private ProjectVersion44CodeScopeMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		// The stored value is the toString form of the default code scope. Only the types in
		// GIT_REPOSITORY_TYPES get the option, so other connectors stay unchanged.
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				ProjectConfigurationMigrationUtils.GIT_REPOSITORY_TYPES, ProjectConfigurationMigrationUtils
						.addOption(CODE_SCOPE_OPTION, CodeScopeAware.DEFAULT_CODE_SCOPE.toString()));
	}
}
