package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Filters findings by basic criteria. */
public final class BasicFindingFilterUtils {

	private BasicFindingFilterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Filters the findings by their flagging: with {@link EBlacklistingOption#EXCLUDED}, a finding that is flagged is
	 * left out, and with {@link EPendingExclusionOption#ALL} so is one whose flagging is pending (has no type yet).
	 */
	public static List<ExtendedTrackedFinding> filterByFindingExclusionType(List<ExtendedTrackedFinding> findings,
			EBlacklistingOption blacklistingOption, EPendingExclusionOption pendingExclusionOption) {
		// These are exhaustive switches with no default, so a new enum constant fails compilation
		// here until it is handled.
		boolean pendingExclusionsExclude = switch (pendingExclusionOption) {
			case ALL -> true;
		};
		return findings.stream().filter(finding -> switch (blacklistingOption) {
			case EXCLUDED -> !isExcluded(finding.getBlacklistInfo(), pendingExclusionsExclude);
		}).toList();
	}

	/** Returns whether the flagging excludes its finding: a typed one always, a pending one if so chosen. */
	private static boolean isExcluded(@Nullable FindingBlacklistInfo info, boolean pendingExclusionsExclude) {
		// A finding without a flagging is always kept.
		if (info == null) {
			return false;
		}
		// A flagging without a type is pending. It excludes its finding only if pending exclusions
		// count.
		return info.getType() != null || pendingExclusionsExclude;
	}
}
