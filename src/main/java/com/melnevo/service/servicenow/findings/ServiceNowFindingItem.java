package com.melnevo.service.servicenow.findings;

import java.util.List;

import org.conqat.engine.index.shared.TrackedFinding;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;

/**
 * A security finding considered for the ServiceNow export.
 *
 * @param finding               the finding
 * @param discoveredOnBranches  the exported branches the finding is on, in branch order (never empty)
 * @param blacklistInfo         the flagging of the finding on the first of these branches, or {@code null}
 */
public record ServiceNowFindingItem(TrackedFinding finding, List<String> discoveredOnBranches,
		FindingBlacklistInfo blacklistInfo) {
}
