package com.melnevo.index.migration;

import java.util.Map;
import java.util.Set;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 48, which renames the Bitbucket Server comment mechanisms from
 * {@code Default} to {@code General Comment} and from {@code Source} to {@code Suggestion}.
 */
public final class ProjectVersion48RenameBitbucketServerCommentMechanismOptions {

	/** The new names of the mechanisms by old name. */
	private static final Map<String, String> NEW_MECHANISM_NAMES = Map.of("Default", "General Comment", "Source",
			"Suggestion");

	private ProjectVersion48RenameBitbucketServerCommentMechanismOptions() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json,
				Set.of(ProjectConfigurationMigrationUtils.BITBUCKET_SERVER), options -> {
					// The option name is shared with version 35, so both migrations address the
					// same key.
					String option = ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism.ANNOTATION_MECHANISM_OPTION;
					// A missing option gives "", which is no key of the map. Names that are
					// already new also find no entry, so connectors with either are unchanged and
					// a rerun changes nothing.
					String newName = NEW_MECHANISM_NAMES.get(options.path(option).asText());
					if (newName != null) {
						options.put(option, newName);
					}
				});
	}
}
