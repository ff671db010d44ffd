package com.melnevo.index.resource.path_lookup;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the uniform path of an analysed file from a path that a tool reports (relative or absolute), among the
 * uniform paths it was loaded with: the one path that equals it or that it ends with, ignoring case. A path that
 * matches no file or several is logged.
 */
public class PreloadedPathLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The uniform paths of the analysed files. */
	private final List<String> uniformPaths;

	/** Whether paths that cannot be resolved are logged. */
	private final boolean logging;

	/** Constructor. */
	PreloadedPathLookup(List<String> uniformPaths, boolean logging) {
		this.uniformPaths = uniformPaths;
		this.logging = logging;
	}

	/** Returns whether the path is the uniform path of a file. */
	public boolean contains(String uniformPath) {
		// This is an exact, case-sensitive match, unlike lookup.
		return uniformPaths.contains(uniformPath);
	}

	/** Returns the uniform path of the reported path, {@code null} if none or several files match. */
	public String lookup(String reportedPath) {
		String path = reportedPath.replace('\\', '/').toLowerCase(Locale.ROOT);
		List<String> matches = uniformPaths.stream().filter(uniformPath -> {
			String candidate = uniformPath.toLowerCase(Locale.ROOT);
			// The reported path must end with the uniform path: "C:\work\src\A.c" becomes
			// "c:/work/src/a.c" and matches "src/a.c".
			return path.equals(candidate) || path.endsWith("/" + candidate);
		}).toList();
		// Zero matches and several matches both give null, so an ambiguous path is never
		// attributed to one of its candidates.
		if (matches.size() != 1) {
			if (logging) {
				LOGGER.warn("The reported path {} matches {} analysed files", reportedPath, matches.size());
			}
			return null;
		}
		return matches.getFirst();
	}
}
