package org.conqat.lib.commons.uniformpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts uniform paths given as plain strings (by clients, legacy indexes and services) into {@link UniformPath}s.
 * Unlike {@link UniformPath#parse(String)}, it accepts sloppy input: backslashes, repeated, leading and trailing
 * slashes and {@code .} segments are dropped, and {@code ..} removes the segment before it.
 */
public class UniformPathCompatibilityUtil {

	private UniformPathCompatibilityUtil() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the given string to a uniform path.
	 *
	 * @throws IllegalArgumentException
	 *             if the path is {@code null} or a {@code ..} segment leaves the root.
	 */
	public static UniformPath convert(String path) {
		if (path == null) {
			throw new IllegalArgumentException("A uniform path must not be null.");
		}
		List<String> segments = new ArrayList<>();
		// Backslashes become slashes first. Empty strings from repeated, leading or trailing
		// slashes are skipped below.
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				// For example, "a/b/../c" gives "a/c", while "a/../.." throws.
				if (segments.isEmpty()) {
					throw new IllegalArgumentException("Uniform path '" + path + "' leaves the root.");
				}
				segments.removeLast();
				continue;
			}
			segments.add(segment);
		}
		// The marker is looked for only after normalisation. "-architecture-/../a" therefore
		// becomes the code path "a", and parse's checks still apply.
		return UniformPath.parse(String.join("/", segments));
	}

	/** Converts each of the given strings with {@link #convert(String)}, keeping their order. */
	public static List<UniformPath> convertCollection(Collection<String> paths) {
		// One invalid entry makes the whole call throw. The returned list is unmodifiable.
		return paths.stream().map(UniformPathCompatibilityUtil::convert).toList();
	}
}
