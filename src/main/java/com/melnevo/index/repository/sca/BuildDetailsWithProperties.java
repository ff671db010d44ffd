package com.melnevo.index.repository.sca;

import java.util.List;

/**
 * The details of a build version: its scan result, whose violations carry their properties, and the size of its SBOM.
 *
 * @param lastScanTimestamp  when the build was last scanned (epoch millis)
 * @param vulnerabilities    the vulnerabilities of its components
 * @param violations         the violations with their properties
 * @param build              the scanned build version
 * @param sbomComponentCount the number of components of its SBOM
 */
public record BuildDetailsWithProperties(long lastScanTimestamp, List<CompositionVulnerability> vulnerabilities,
		List<ViolationWithProperties> violations, NameWithVersion build, int sbomComponentCount) {
}
