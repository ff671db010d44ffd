package com.melnevo.index.configuration.migrations;

import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrates analysis profiles to version 174: the cross component clone analysis becomes part of the clone analysis, so
 * the options of the {@value #CROSS_COMPONENT_CLONES_GROUP} group move into the {@value #CODE_CLONES_GROUP} group.
 */
public final class V174CrossComponentCloneMigration {

	/** The group that is dissolved. */
	private static final String CROSS_COMPONENT_CLONES_GROUP = "Cross Component Clones";

	/** The group that receives its options. */
	private static final String CODE_CLONES_GROUP = "Code Clones";

	private V174CrossComponentCloneMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the migrated JSON text of the profile; the given text itself if the profile has no
	 * {@value #CROSS_COMPONENT_CLONES_GROUP} group.
	 */
	public static String migrate(String json) throws MigrationException {
		ObjectNode profile = AnalysisProfileMigrationUtils.getAnalysisProfileObjectNode(json);
		// Groups named Cross Component Clones fold into the first Code Clones group, where
		// existing options keep their value. Without a Code Clones group, the first cross
		// component group is renamed to it.
		if (AnalysisProfileMigrationUtils.mergeAnalysisGroups(profile, CROSS_COMPONENT_CLONES_GROUP,
				CODE_CLONES_GROUP)) {
			return JsonUtils.serializeToJSON(profile);
		}
		// An unchanged profile keeps its exact text, formatting included.
		return json;
	}
}
