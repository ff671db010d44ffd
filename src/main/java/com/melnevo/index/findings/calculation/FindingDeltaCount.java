package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;

/** How many findings were added and removed between two commits. */
public class FindingDeltaCount {

	/** The number of findings present at the end commit only. */
	@JsonProperty("addedCount")
	private final int addedCount;

	/** The number of findings present at the start commit only. */
	@JsonProperty("removedCount")
	private final int removedCount;

	/** Constructor. */
	public FindingDeltaCount(int addedCount, int removedCount) {
		// Both counts come from differences of id sets, so neither is negative. A finding present
		// at both commits counts in neither, even if it changed.
		this.addedCount = addedCount;
		this.removedCount = removedCount;
	}

	/** Returns the number of findings present at the end commit only. */
	public int getAddedCount() {
		return addedCount;
	}

	/** Returns the number of findings present at the start commit only. */
	public int getRemovedCount() {
		return removedCount;
	}
}
