package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

/**
 * Migrates project configurations to version 44, which introduces code scopes: the project's single embedded analysis
 * profile ({@code profile}) becomes the profile of the default code scope in the map of profiles by code scope
 * ({@code profiles}).
 */
public final class ProjectVersion44CodeScopeMigration {

	/** The property of the single profile before code scopes. */
	private static final String PROFILE = "profile";

	/** The property of the profiles by code scope. */
	private static final String PROFILES = "profiles";

	private ProjectVersion44CodeScopeMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		ObjectNode project = ProjectConfigurationMigrationUtils.parseProject(json);
		JsonNode profile = project.remove(PROFILE);
		if (profile != null) {
			ObjectNode profiles = project.get(PROFILES) instanceof ObjectNode existing ? existing
					: project.putObject(PROFILES);
			profiles.set(CodeScopeAware.DEFAULT_CODE_SCOPE.toString(), profile);
		}
		return JsonUtils.serializeToJSON(project);
	}
}
