package com.melnevo.index.repository.sca;

import java.util.List;

/**
 * A {@link BuildScanResult} whose violations carry their properties.
 *
 * @param lastScanTimestamp when the build was last scanned (epoch millis)
 * @param vulnerabilities   the vulnerabilities of its components
 * @param violations        the violations with their properties
 * @param build             the scanned build version
 */
public record BuildScanResultWithProperties(long lastScanTimestamp, List<CompositionVulnerability> vulnerabilities,
		List<ViolationWithProperties> violations, NameWithVersion build) {
}
