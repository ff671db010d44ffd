package org.conqat.engine.sourcecode.coverage;

import org.conqat.lib.commons.uniformpath.EUniformPathType;

/** Helpers for the uniform paths of tests. */
public final class TestUniformPathUtils {

	private TestUniformPathUtils() {
	}

	/**
	 * Returns the readable name of the test of a coverage unit: its test execution path without the marker segment,
	 * e.g. {@code com/example/ShopTest/buys} for {@code -test-execution-/com/example/ShopTest/buys}.
	 */
	public static String convertCoverageUnitPathToTestName(String coverageUnitPath) {
		// The slash after the marker is stripped too, so the name never starts with one. Paths
		// without the marker come back unchanged.
		String marker = EUniformPathType.TEST_EXECUTION.getMarkerSegment() + "/";
		return coverageUnitPath.startsWith(marker) ? coverageUnitPath.substring(marker.length()) : coverageUnitPath;
	}
}
