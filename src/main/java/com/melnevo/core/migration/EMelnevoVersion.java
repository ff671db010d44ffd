package com.melnevo.core.migration;

import java.util.Optional;

/**
 * The released versions of the server whose API can be asked for, in ascending order. Clients can ask for the API
 * of a version (see the versioned URIs and media types of the REST services).
 */
public enum EMelnevoVersion {

	/** Version 1.0.0; also stands for "no version" in annotations that need a default. */
	VERSION_1_0_0(1, 0, 0),

	/** Version 5.7.0. */
	VERSION_5_7_0(5, 7, 0),

	/** Version 8.5.0. */
	VERSION_8_5_0(8, 5, 0),

	/** Version 2026.2.0. */
	VERSION_2026_2_0(2026, 2, 0),

	/** Version 2026.5.0. */
	VERSION_2026_5_0(2026, 5, 0),

	/** Version 2026.6.0. */
	VERSION_2026_6_0(2026, 6, 0);

	/** The version of this server: the last constant. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Constants must be declared in ascending order, because next() and CURRENT_VERSION use
	 * declaration order, not these numbers.
	 */
	private final int major;
	private final int minor;
	private final int patch;

	EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Returns the major version. */
	public int getMajor() {
		return major;
	}

	/** Returns the minor version. */
	public int getMinor() {
		return minor;
	}

	/** Returns the patch version. */
	public int getPatch() {
		return patch;
	}

	/** Returns the version after this one, empty for the {@link #CURRENT_VERSION}. */
	public Optional<EMelnevoVersion> next() {
		if (this == CURRENT_VERSION) {
			return Optional.empty();
		}
		// The successor is defined by declaration order, not by the number fields. For example,
		// VERSION_8_5_0.next() is VERSION_2026_2_0.
		return Optional.of(values()[ordinal() + 1]);
	}

	/** Returns {@code major.minor.patch}. */
	@Override
	public String toString() {
		// Gives, for example, "2026.6.0" for VERSION_2026_6_0.
		return major + "." + minor + "." + patch;
	}
}
