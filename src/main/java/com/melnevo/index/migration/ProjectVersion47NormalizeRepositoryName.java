package com.melnevo.index.migration;

import java.util.ArrayList;
import java.util.List;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Migrates project configurations to version 47, which normalizes absolute internal repository paths: a repository
 * name of a connector that starts with {@code /} loses its empty and {@code .} path segments, e.g.
 * {@code /group//repo/./} becomes {@code group/repo}. The name {@value #SELF_LINK}, a link of the repository to
 * itself, stays as it is.
 */
public final class ProjectVersion47NormalizeRepositoryName {

	/** The connector option that names the repository. */
	private static final String REPOSITORY_NAME_OPTION = "Repository name";

	/** The repository name that links a repository to itself. */
	private static final String SELF_LINK = "_";

	private ProjectVersion47NormalizeRepositoryName() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrated JSON text of the project configuration. */
	public static String migrate(String json) throws JsonSerializationException {
		return ProjectConfigurationMigrationUtils.migrateConnectorOptions(json, null, options -> {
			// A missing or null option yields SELF_LINK through asText's default, so connectors
			// without a repository name are skipped.
			String name = options.path(REPOSITORY_NAME_OPTION).asText(SELF_LINK);
			// Relative names, without a leading slash, are left as they are.
			if (!name.equals(SELF_LINK) && name.startsWith("/")) {
				options.put(REPOSITORY_NAME_OPTION, normalize(name));
			}
		});
	}

	/** Returns the path without empty and {@code .} segments. */
	private static String normalize(String path) {
		List<String> segments = new ArrayList<>();
		// For "/group//repo/./", split gives "", "group", "", "repo" and "." (the trailing empty
		// string is dropped), and the loop keeps only "group" and "repo".
		for (String segment : path.split("/")) {
			if (!segment.isEmpty() && !segment.equals(".")) {
				segments.add(segment);
			}
		}
		// The leading slash is lost too, so the result is relative. A name of only slashes, such
		// as "/", becomes the empty string.
		return String.join("/", segments);
	}
}
