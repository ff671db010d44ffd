package com.melnevo.index.repository.sca;

import java.io.Serializable;
import java.util.List;

/**
 * The result of the latest software composition scan of a build version.
 *
 * @param lastScanTimestamp when the build was last scanned (epoch millis)
 * @param vulnerabilities   the vulnerabilities of its components
 * @param violations        the policy violations
 * @param build             the scanned build version
 */
public record BuildScanResult(long lastScanTimestamp, List<CompositionVulnerability> vulnerabilities,
		List<CompositionViolation> violations, NameWithVersion build) implements Serializable {
}
