package com.melnevo.index.repository.sca;

/**
 * A build known to the project's software composition sources.
 *
 * @param name          the name of the build
 * @param latestVersion the most recently scanned version
 * @param versionCount  the number of known versions
 */
public record BuildInfo(String name, String latestVersion, int versionCount) {
}
