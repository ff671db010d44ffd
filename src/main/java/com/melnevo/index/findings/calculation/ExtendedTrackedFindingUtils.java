package com.melnevo.index.findings.calculation;

import java.util.List;
import java.util.Map;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import org.conqat.engine.index.shared.TrackedFinding;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Creates {@link ExtendedTrackedFinding}s. */
public final class ExtendedTrackedFindingUtils {

	private ExtendedTrackedFindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Extends each finding with its flagging from the map (by finding id), keeping the order of the findings. */
	public static List<ExtendedTrackedFinding> fromTrackedFindings(List<TrackedFinding> findings,
			FindingsCalculationInfo calculationInfo, Map<String, FindingBlacklistInfo> blacklistInfos) {
		// A finding whose id has no map entry gets a null flagging, which the filters treat as
		// unflagged. The result has one entry per finding, in order.
		return findings.stream()
				.map(finding -> new ExtendedTrackedFinding(finding, blacklistInfos.get(finding.getId()))).toList();
	}
}
