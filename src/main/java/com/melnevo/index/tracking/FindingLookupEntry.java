package com.melnevo.index.tracking;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.engine.index.shared.TrackedFinding;

/**
 * One finding to look up on another instance: its check, location and message, under an entry id (the local finding
 * id) that the answer repeats.
 */
public record FindingLookupEntry(String entryId, String checkId, ElementLocation location, String message) {

	/** Creates the entry for a local finding. */
	public FindingLookupEntry(TrackedFinding finding) {
		// The group name is sent as the check id; the local id comes back in the matching
		// FindingLookupResult.
		this(finding.getId(), finding.getGroupName(), finding.getLocation(), finding.getMessage());
	}
}
