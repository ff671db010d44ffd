package org.conqat.lib.commons.region;

/** A region of a text given by its 1-based start and inclusive end line. */
public final class LineBasedRegion {

	private final int start;

	private final int end;

	/** Constructor. */
	public LineBasedRegion(int start, int end) {
		// Stored as given; neither the order nor the 1-based range is checked.
		this.start = start;
		this.end = end;
	}

	/** Returns the first line. */
	public int getStart() {
		return start;
	}

	/** Returns the last line (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the region as {@code [start-end]}. */
	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
