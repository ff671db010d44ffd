package com.melnevo.index.repository.sca;

/**
 * A known version of a build.
 *
 * @param version           the version
 * @param lastScanTimestamp when the version was last scanned (epoch millis)
 * @param violationCount    the number of its violations that no active ignore rule matches
 */
public record BuildVersion(String version, long lastScanTimestamp, int violationCount) {
}
