package com.melnevo.service.testgap.prioritization;

import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.jspecify.annotations.Nullable;

/**
 * The input of the prioritization metrics for one method: its current and its reference (past) version.
 *
 * @param currentMethodContent the current code of the method
 * @param pastMethodContent the code of the reference version (empty if there is none)
 * @param currentComplexity the cyclomatic complexity of the current version
 * @param pastComplexity the cyclomatic complexity of the reference version
 * @param pastMethodLoc the lines of the reference version
 * @param pastMethodRegion the region (unfiltered offsets) of the reference version, if there is one
 */
public record MethodPrioritizationInputData(String currentMethodContent, String pastMethodContent,
		int currentComplexity, int pastComplexity, int pastMethodLoc, @Nullable OffsetBasedRegion pastMethodRegion) {
}
