package org.conqat.lib.commons.uniformpath;

import java.util.Locale;
import java.util.Optional;

/**
 * The kinds of uniform paths. Each kind has a marker segment that starts the string form of its paths; code paths
 * are written without their marker.
 */
public enum EUniformPathType {

	/** Source files and the directories holding them. */
	CODE,

	/** Architecture files and the components inside them. */
	ARCHITECTURE,

	/** Source files that implement tests. */
	TEST_IMPLEMENTATION,

	/** Executed tests, as reported by test results and coverage. */
	TEST_EXECUTION;

	/** Returns the marker segment of this type, e.g. {@code -test-execution-}. */
	public String getMarkerSegment() {
		// Built from the constant name, so renaming a constant changes the string form of every
		// stored path of that type. For example, TEST_EXECUTION becomes "-test-execution-".
		// Locale.ROOT keeps the lowercasing independent of the default locale.
		return "-" + name().toLowerCase(Locale.ROOT).replace('_', '-') + "-";
	}

	/** Returns the type whose marker segment is the given segment, if any. */
	public static Optional<EUniformPathType> fromMarkerSegment(String segment) {
		// Any ordinary segment finds no match and gives an empty result, which parse treats as a
		// code path.
		for (EUniformPathType type : values()) {
			if (type.getMarkerSegment().equals(segment)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
