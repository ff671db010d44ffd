package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Objects;

import org.conqat.lib.commons.region.OffsetBasedRegion;
import org.conqat.lib.commons.uniformpath.UniformPath;

/** Where a method stands: the uniform path of its file and the region (character offsets, inclusive) it spans. */
public class MethodLocation implements Serializable {

	/**
	 * Instances are serialized, so changing this value makes stored ones unreadable.
	 */
	private static final long serialVersionUID = 1;

	/** The file of the method. */
	private final UniformPath uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion region;

	/** Constructor. */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Returns the file of the method. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * Path and region must both match, so the same method whose region moved counts as another
	 * location in map and set lookups.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof MethodLocation location && uniformPath.equals(location.uniformPath)
				&& region.equals(location.region);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, as needed for use as a HashMap key or set
		// element.
		return Objects.hash(uniformPath, region);
	}

	@Override
	public String toString() {
		return uniformPath + ":" + region;
	}
}
