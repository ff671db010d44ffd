package org.conqat.engine.resource.text.filter.util;

import java.util.List;

import org.conqat.lib.commons.region.OffsetBasedRegion;

/**
 * Converts offsets between a text and its filtered form, from which a text filter deleted the given regions
 * (offsets of the unfiltered text, inclusive, sorted and not overlapping).
 */
public class StringOffsetTransformer {

	/** The deleted regions. */
	private final List<OffsetBasedRegion> deletions;

	/** Constructor. */
	public StringOffsetTransformer(List<OffsetBasedRegion> deletions) {
		this.deletions = deletions;
	}

	/**
	 * Returns the offset in the filtered text of the unfiltered offset; an offset within a deletion maps to where the
	 * deletion was.
	 */
	public int getFilteredOffset(int unfilteredOffset) {
		int filteredOffset = unfilteredOffset;
		for (OffsetBasedRegion deletion : deletions) {
			// Deletions are sorted, so the first one that starts after the offset ends the loop.
			if (deletion.getStart() > unfilteredOffset) {
				break;
			}
			// Subtracts the deleted characters before the offset. Example: deletion [2,4] maps
			// offset 6 to 6 - (5 - 2) = 3. Offset 3 lies inside it and maps to 3 - (3 - 2) = 2,
			// the deletion's start.
			filteredOffset -= Math.min(unfilteredOffset, deletion.getEnd() + 1) - deletion.getStart();
		}
		return filteredOffset;
	}

	/** Returns the offset in the unfiltered text of the filtered offset. */
	public int getUnfilteredOffset(int filteredOffset) {
		int unfilteredOffset = filteredOffset;
		for (OffsetBasedRegion deletion : deletions) {
			// The running offset is compared, since each earlier deletion shifts it right.
			// Example: deletion [2,4] maps filtered 2 to 2 + 3 = 5, the character after the
			// deletion, while filtered 1 stays 1.
			if (deletion.getStart() > unfilteredOffset) {
				break;
			}
			unfilteredOffset += deletion.getEnd() + 1 - deletion.getStart();
		}
		return unfilteredOffset;
	}
}
