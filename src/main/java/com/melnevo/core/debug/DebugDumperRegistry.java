package com.melnevo.core.debug;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.conqat.engine.index.shared.ProjectInfo;
import org.conqat.lib.commons.system.SystemProperties;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Tells whether debug dumps are written and where, from the system properties {@value #ENABLED_PROPERTY} (must be
 * {@code true}), {@value #PATH_PROPERTY} (the folder of the dumps, must be set) and, optionally,
 * {@value #PROJECTS_PROPERTY} (a regular expression that one of a project's public ids must match, e.g.
 * {@code (project1|project2)}). They hold for every {@link EDebugDumpEvent}.
 */
public final class DebugDumperRegistry {

	/** The property that turns debug dumps on. */
	public static final String ENABLED_PROPERTY = "com.melnevo.debug-dump.enabled";

	/** The property with the folder of the dumps. */
	public static final String PATH_PROPERTY = "com.melnevo.debug-dump.path";

	/** The property with the regular expression of the projects that are dumped. */
	public static final String PROJECTS_PROPERTY = "com.melnevo.debug-dump.projects";

	private DebugDumperRegistry() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether dumps of the event are written for the project. */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo project) {
		String path = SystemProperties.get(PATH_PROPERTY);
		// Dumps need both the switch and a non-blank folder. parseBoolean is false for a missing
		// or misspelled value, so only "true" in any letter case turns dumps on.
		if (!Boolean.parseBoolean(SystemProperties.get(ENABLED_PROPERTY)) || path == null || path.isBlank()) {
			return false;
		}
		String projects = SystemProperties.get(PROJECTS_PROPERTY);
		if (projects == null || projects.isBlank()) {
			// Without a project filter every project is dumped.
			return true;
		}
		// Compiled on each call, so a changed property applies at once. An invalid expression
		// throws PatternSyntaxException here.
		Pattern projectPattern = Pattern.compile(projects);
		// matches() needs the whole id to match, so "proj" does not select "project1". Any one of
		// the project's public ids is enough.
		return project.getPublicIds().stream().anyMatch(id -> projectPattern.matcher(id.toString()).matches());
	}

	/** Returns the folder of the dumps of the event for the project: {@code <path>/<project>/<event>}. */
	public static Path getDumpDirectory(EDebugDumpEvent event, ProjectInfo project) {
		// Uses only the primary public id, and the event name in lower case, e.g.
		// GIT_TRIGGERED_ROLLBACK gives "git_triggered_rollback". Without the path property,
		// Path.of fails on null.
		return Path.of(SystemProperties.get(PATH_PROPERTY), project.getPrimaryPublicId().toString(),
				event.name().toLowerCase());
	}
}
