package com.melnevo.index.repository.sca;

import java.io.Serializable;

/**
 * A version of a build scanned for software composition issues.
 *
 * @param name    the name of the build
 * @param version the version of the build
 */
public record NameWithVersion(String name, String version) implements Serializable {
}
