package org.conqat.engine.resource.util;

import java.util.ArrayDeque;
import java.util.Deque;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for uniform paths: {@code /}-separated relative paths. */
public final class UniformPathUtils {

	/** The separator of the segments of a uniform path. */
	public static final String SEPARATOR = "/";

	private UniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the path in clean form: {@code \} becomes {@code /}; empty and {@code .} segments are dropped and
	 * {@code ..} removes the segment before it, so the result has no leading or trailing slash (e.g.
	 * {@code "/a//b/./c/../"} gives {@code "a/b"}).
	 */
	public static String cleanPath(String path) {
		Deque<String> segments = new ArrayDeque<>();
		// split drops trailing empty strings. The empty segments from leading or doubled slashes
		// are skipped by the isEmpty check below.
		for (String segment : path.replace('\\', '/').split("/")) {
			// A ".." with no segment before it, or after another "..", is kept. So "a/../../b"
			// gives "../b".
			if (segment.equals("..") && !segments.isEmpty() && !segments.peekLast().equals("..")) {
				segments.removeLast();
			} else if (!segment.isEmpty() && !segment.equals(".")) {
				segments.addLast(segment);
			}
		}
		return String.join("/", segments);
	}

	/** Returns the last segment of the path, e.g. the file name {@code "B.java"} of {@code "a/B.java"}. */
	public static String getElementName(String uniformPath) {
		// A path without a slash is returned whole. A path ending in a slash gives the empty
		// string.
		return uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
	}

	/** Returns whether the uniform path names an architecture file (extension {@code .architecture}). */
	public static boolean isArchitectureFile(String uniformPath) {
		// The comparison is case-sensitive.
		return uniformPath.endsWith(".architecture");
	}
}
