package org.conqat.lib.commons.diff;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of a line diff between a left (old) and a right (new) text: the regions of lines that differ. Lines
 * outside these regions are equal on both sides and appear in the same order.
 */
public class DiffDescription {

	/** The changed regions, in text order. */
	@JsonProperty("changes")
	private final List<Change> changes;

	/** Constructor. */
	DiffDescription(List<Change> changes) {
		// List.copyOf takes a copy, so later changes to the argument are not seen; a null element
		// throws.
		this.changes = List.copyOf(changes);
	}

	@Override
	public String toString() {
		// Prints the record forms, e.g. [Change[leftStartLine=3, leftEndLine=5, rightStartLine=3,
		// rightEndLine=4]].
		return changes.toString();
	}

	/**
	 * A region of lines on the left replaced by a region of lines on the right. Line numbers start at 1; the end lines
	 * are exclusive, so an empty region (start equals end) marks a pure insertion or deletion at that position.
	 */
	public record Change(@JsonProperty("leftStartLine") int leftStartLine,
			@JsonProperty("leftEndLine") int leftEndLine, @JsonProperty("rightStartLine") int rightStartLine,
			@JsonProperty("rightEndLine") int rightEndLine) {
	}
}
