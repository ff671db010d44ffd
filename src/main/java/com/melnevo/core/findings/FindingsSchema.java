package com.melnevo.core.findings;

import java.util.List;

/** The finding types that a code scope of a project knows, i.e. those its analyses report. */
public class FindingsSchema {

	/** The ids of the finding types. */
	private final List<String> findingTypeIds;

	/** Constructor. */
	FindingsSchema(List<String> findingTypeIds) {
		// The list is kept as given, not copied, so the caller must not change it afterwards.
		this.findingTypeIds = findingTypeIds;
	}

	/** Returns the ids of the finding types that the analyses report. */
	public List<String> getEnabledFindingTypeIds() {
		return findingTypeIds;
	}
}
