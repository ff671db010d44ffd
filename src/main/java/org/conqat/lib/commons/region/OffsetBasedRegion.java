package org.conqat.lib.commons.region;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of a text given by its start and its inclusive end character offset. */
public final class OffsetBasedRegion implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("start")
	private final int start;

	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	@JsonCreator
	public OffsetBasedRegion(@JsonProperty("start") int start, @JsonProperty("end") int end) {
		this.start = start;
		// The end is inclusive, so a one-character region has end equal to start.
		this.end = end;
	}

	/** Returns the offset of the first character. */
	public int getStart() {
		return start;
	}

	/** Returns the offset of the last character (inclusive). */
	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof OffsetBasedRegion region && region.start == start && region.end == end;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal regions give equal hashes. Distinct regions can
		// collide: [0-31] and [1-0] both hash to 31.
		return 31 * start + end;
	}

	/** Returns the region as {@code [start-end]}. */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
